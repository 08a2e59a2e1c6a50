/*
 * Stand-in for an exception of the SAP components, made from a message.
 */
package XcoreXsapX10X5296;

import belvomex.sap.RSBException;

public class QueryException extends RSBException
{
  public QueryException(String message)
  {
    super(message);
  }
}
