/*
 * Stand-in for the host's script signature check. A signed script ends with the line
 *   <!--rsb:signature=BASE64-->
 * whose value is the SHA-256 signature (RSA, EC or DSA, as the certificate's key is) of all the
 * bytes before that line, UTF-8. A line <!--rsb:other=TEXT--> before it is signed with the script
 * and is what verify returns.
 */
package XcoreXsapX10X5296;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class ScriptVerifier
{
  private static final String SIGNATURE = "<!--rsb:signature=";
  private static final String OTHER = "<!--rsb:other=";

  private String data = "";

  public ScriptVerifier(Object owner)
  {
  }

  /**
   * Only the script's text, data, is read here.
   */
  public void setSource(Object file, Object stream, String data, Object encoding, Object reserved)
  {
    this.data = data;
  }

  /**
   * Returns the signed other text, or throws with the reason when the signature does not hold.
   */
  public String verify(String certificateFile, byte[] reserved) throws Exception
  {
    int at = data.lastIndexOf(SIGNATURE);
    int end = at < 0 ? -1 : data.indexOf("-->", at);
    if (end < 0)
    {
      throw new Exception("The script carries no signature.");
    }
    if (certificateFile == null)
    {
      throw new Exception("No certificate is given.");
    }
    X509Certificate certificate;
    try (InputStream in = new FileInputStream(certificateFile))
    {
      certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
    String key = certificate.getPublicKey().getAlgorithm();
    Signature signature = Signature.getInstance("SHA256with" + (key.equals("EC") ? "ECDSA" : key));
    signature.initVerify(certificate);
    signature.update(data.substring(0, at).getBytes(StandardCharsets.UTF_8));
    if (!signature.verify(Base64.getMimeDecoder().decode(data.substring(at + SIGNATURE.length(), end))))
    {
      throw new Exception("The signature does not match: the script was changed after signing or signed with another key.");
    }
    int other = data.lastIndexOf(OTHER, at);
    return other < 0 ? "" : data.substring(other + OTHER.length(), data.indexOf("-->", other));
  }
}
