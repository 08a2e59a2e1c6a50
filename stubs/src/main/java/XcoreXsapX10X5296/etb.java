/*
 * Stand-in for the SAP components' names: the inputs that connect reads, the markup of those that
 * no list in SapBase declares, and the codes of the firewall types and proxy schemes.
 */
package XcoreXsapX10X5296;

public class etb
{
  public static final String z = "firewall_server";
  public static final String y = "firewall_type";
  public static final String A = "firewall_port";
  public static final String B = "firewall_user";
  public static final String C = "firewall_password";

  public static final String D = "proxy_server";
  public static final String E = "proxy_auto";
  public static final String F = "proxy_port";
  public static final String G = "proxy_user";
  public static final String H = "proxy_password";
  public static final String J = "proxy_authscheme";
  public static final String K = "proxy_authtoken";

  /** Settings passed to the component as they stand, one "Name=Value" a value. */
  public static final String P = "config";
  public static final String L = "sapoptions";

  /** Firewall types: none, tunnel, socks4, socks5. */
  public static final int U = 0;
  public static final int V = 1;
  public static final int W = 2;
  public static final int X = 3;

  /** Proxy schemes: basic, digest, proprietary, none, ntlm. */
  public static final int Y = 0;
  public static final int ac = 1;
  public static final int aa = 2;
  public static final int Z = 3;
  public static final int ab = 4;

  public static final String s = "<input name='logfile' desc='The file that status lines are written to.'/>";
  public static final String q = "<input name='recordtofile' desc='A file that the component records its traffic to.'/>";
  public static final String u = "<input name='endiantype' desc='The byte order of integers: little or big.'/>"
      + "<input name='language' desc='The logon language.'/>"
      + "<input name='" + P + "#' desc='A setting passed to the component as it stands, such as Name=Value.'/>";
}
