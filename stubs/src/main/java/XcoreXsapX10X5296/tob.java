/*
 * Stand-in for the SAP ABAP client component: runs an ABAP program on the SAP system stand-in and
 * holds its list output.
 */
package XcoreXsapX10X5296;

import belvomex.sap.RSBException;

import sapsystem.Wire;

public class tob extends SapLogon
{
  private String source = "";
  private String output = "";

  public tob(dxa listener)
  {
    super(listener);
  }

  public void bz()
  {
    reset();
    source = output = "";
  }

  public String Q(String setting)
  {
    return setting(setting);
  }

  public void a(int type)
  {
    connectionType = type;
  }

  public void b(int value)
  {
    systemNumber = value;
  }

  public void by() throws RSBException
  {
    open();
  }

  public void bt()
  {
    close();
  }

  public void b(String abap)
  {
    source = abap;
  }

  public void bv() throws RSBException
  {
    output = exchange("Running the ABAP program", new Wire().add("ABAP").add(source)).next();
  }

  /**
   * The list output, its lines joined by CRLF.
   */
  public String c()
  {
    return output;
  }
}
