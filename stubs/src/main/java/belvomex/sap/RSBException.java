/*
 * Stand-in for the script engine's exception, with an optional code naming where it came from.
 */
package belvomex.sap;

public class RSBException extends Exception
{
  private String code;

  public RSBException(String code, String message)
  {
    super(message);
    this.code = code;
  }

  public RSBException(String message)
  {
    this(null, message);
  }

  public String getCode()
  {
    return code;
  }
}
