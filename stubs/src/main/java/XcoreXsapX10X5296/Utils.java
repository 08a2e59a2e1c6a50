/*
 * Stand-in for the host's helpers that the sapado ops import.
 */
package XcoreXsapX10X5296;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBLanguageService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class Utils extends CoreUtils
{
  public static boolean isEmpty(String value)
  {
    return isNullOrEmpty(value);
  }

  public static void copyAttributes(belvomex.sap.RSBItem from, belvomex.sap.RSBItem to, boolean overwrite)
  {
    copyAttrs(from, to, overwrite);
  }

  public static String clean(String value)
  {
    return value == null ? "" : value.trim();
  }

  /**
   * "A,B" gives "A, B".
   */
  public static String formatList(String list)
  {
    return String.join(", ", split(list, ","));
  }

  /**
   * Each character that may not stand in an identifier becomes '_': "/BIC/T1" gives "_BIC_T1".
   */
  public static String toIdentifier(String name)
  {
    return name.replaceAll("[^A-Za-z0-9_]", "_");
  }

  /**
   * A relative name is taken from the connection's Location when there is one.
   */
  public static File resolve(RSBContext context, String name) throws RSBException
  {
    File file = new File(name);
    if (!file.isAbsolute())
    {
      String location = ((RSBLanguageService) context.getService("language.service")).getItem("_connection").getAttr("location");
      if (!isEmpty(location))
      {
        file = new File(location, name);
      }
    }
    return file;
  }

  public static void writeFile(RSBContext context, String text, String fileName, boolean append) throws RSBException
  {
    File file = resolve(context, fileName);
    try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8))
    {
      writer.write(text);
    }
    catch (Exception e)
    {
      throw new RSBException("Unable to write the file " + file + ": " + e.getMessage());
    }
  }
}
