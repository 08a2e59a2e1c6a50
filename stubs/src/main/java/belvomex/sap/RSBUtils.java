/*
 * Stand-in for the script engine's value helpers.
 */
package belvomex.sap;

import XcoreXsapX10X5296.CoreUtils;

public class RSBUtils
{
  public static boolean getAsBool(String value)
  {
    return CoreUtils.toBoolean(value, false);
  }

  public static int getAsInt(String value)
  {
    return CoreUtils.toInt(value);
  }
}
