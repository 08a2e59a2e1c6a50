/*
 * Stand-in for the host's value and item helpers. Utils, sapcore.CoreUtils, RsbUtil and tk inherit
 * from this class, so each helper has one implementation.
 */
package XcoreXsapX10X5296;

import belvomex.sap.RSBItem;

import java.util.regex.Pattern;

public class CoreUtils
{
  public static boolean isNullOrEmpty(String value)
  {
    return value == null || value.length() == 0;
  }

  public static int toInt(String value)
  {
    return toInt(value, 0);
  }

  public static int toInt(String value, int fallback)
  {
    try
    {
      return Integer.parseInt(value.trim());
    }
    catch (Exception e)
    {
      return fallback;
    }
  }

  public static boolean toBoolean(String value, boolean fallback)
  {
    if (value != null && value.trim().equalsIgnoreCase("true"))
    {
      return true;
    }
    if (value != null && value.trim().equalsIgnoreCase("false"))
    {
      return false;
    }
    return fallback;
  }

  public static boolean isNumeric(String value)
  {
    return value.length() > 0 && value.chars().allMatch(Character::isDigit);
  }

  /**
   * Splits at each occurrence of the separator, taken literally; null or "" gives no parts.
   */
  public static String[] split(String value, String separator)
  {
    if (isNullOrEmpty(value))
    {
      return new String[0];
    }
    return value.split(Pattern.quote(separator), -1);
  }

  /**
   * Copies every value of every attribute; without overwrite, attributes that the target already
   * has keep their values.
   */
  public static void copyAttrs(RSBItem from, RSBItem to, boolean overwrite)
  {
    String[] names = from.listAttrs();
    for (int i = 0; i < names.length; i++)
    {
      if (to.getAttrCount(names[i]) > 0)
      {
        if (!overwrite)
        {
          continue;
        }
        to.clearAttrs(names[i]);
      }
      for (int v = 0; v < from.getAttrCount(names[i]); v++)
      {
        to.setAttr(names[i] + "#", from.getAttr(names[i], v));
      }
    }
  }
}
