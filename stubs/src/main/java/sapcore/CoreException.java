/*
 * Stand-in for the driver's exception.
 */
package sapcore;

import belvomex.sap.RSBException;

public class CoreException extends RSBException
{
  public CoreException(String message)
  {
    super(message);
  }
}
