/*
 * Stand-in for the host's error helper.
 */
package XcoreXsapX10X5296;

public class ErrorUtil
{
  public static String getMessage(Exception e)
  {
    return e.getMessage() != null ? e.getMessage() : e.toString();
  }
}
