/*
 * Stand-in for the SAP components' pattern helper.
 */
package XcoreXsapX10X5296;

import java.util.regex.Pattern;

public class sya
{
  /**
   * Whether the name matches the pattern, in which '*' stands for any text; case is ignored.
   */
  public static boolean b(String name, String pattern)
  {
    String[] parts = pattern.split("\\*", -1);
    StringBuilder regex = new StringBuilder();
    for (int i = 0; i < parts.length; i++)
    {
      regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
    }
    return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(name).matches();
  }
}
