/*
 * Stand-in for the logon setters that the SAP query component uab and the ABAP component tob share.
 */
package XcoreXsapX10X5296;

class SapLogon extends SapLink
{
  SapLogon(iob listener)
  {
    super(listener);
  }

  public void c(String value)
  {
    client = value;
  }

  public void l(String value)
  {
    user = value;
  }

  public void j(String value)
  {
    password = value;
  }

  public void e(String value)
  {
    destination = value;
  }

  public void f(String value)
  {
    gatewayHost = value;
  }

  public void g(String value)
  {
    gatewayService = value;
  }

  public void k(String value)
  {
    url = value;
  }

  public void h(String value)
  {
    host = value;
  }

  public void i(String value)
  {
    language = value;
  }
}
