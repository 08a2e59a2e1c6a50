/*
 * Stand-in for the SAP components' helpers that the sap ops import.
 */
package XcoreXsapX10X5296;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class tk extends Utils
{
  public static boolean r(String value)
  {
    return isEmpty(value);
  }

  public static int a(String value, int fallback)
  {
    return toInt(value, fallback);
  }

  public static boolean a(String value, boolean fallback)
  {
    return toBoolean(value, fallback);
  }

  public static int o(String value)
  {
    return toInt(value);
  }

  /**
   * The value of an input.
   */
  public static String c(RSBContext context, String name, String product)
  {
    return context.getInput(name);
  }

  public static Date b()
  {
    return new Date();
  }

  public static String a(Date date, String pattern)
  {
    return new SimpleDateFormat(pattern).format(date);
  }

  public static void a(RSBContext context, String text, String fileName, boolean append) throws RSBException
  {
    writeFile(context, text, fileName, append);
  }

  public static String[] h(String value, String separator)
  {
    return split(value, separator);
  }

  public static byte[] L(String value)
  {
    return value.getBytes(StandardCharsets.UTF_8);
  }

  public static String a(byte[] value)
  {
    return new String(value, StandardCharsets.UTF_8);
  }

  public static String a(byte[] value, String charset)
  {
    return new String(value, Charset.forName(charset));
  }

  /**
   * A response parameter's value as text.
   */
  public static String e(byte[] value)
  {
    return a(value).trim();
  }

  /**
   * A column name as an output name.
   */
  public static String u(String name)
  {
    return toIdentifier(name.trim());
  }

  /**
   * A variant name as SAP takes it.
   */
  public static String z(String variant)
  {
    return variant.trim().toUpperCase();
  }
}
