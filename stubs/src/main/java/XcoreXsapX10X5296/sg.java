/*
 * Stand-in for an exception of the SAP components, made from a message.
 */
package XcoreXsapX10X5296;

import belvomex.sap.RSBException;

public class sg extends RSBException
{
  public sg(String message)
  {
    super(message);
  }
}
