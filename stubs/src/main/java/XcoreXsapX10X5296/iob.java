/*
 * Stand-in for the SAP components' event listener: okb reports through it, and fi (uab) and dxa
 * (tob) declare the same events.
 */
package XcoreXsapX10X5296;

public interface iob
{
  public void fireError(int errorCode, String errorMessage);

  public void fireStatus(String status);

  public void fireTableRow(String table, byte[] row);

  public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status,
      boolean[] accept);

  public void fireSSLStatus(String certSubject);
}
