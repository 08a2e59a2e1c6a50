/*
 * The stubs' own protocol between the SAP client components (okb, uab, tob) and the SAP system
 * stand-in: a message is a list of strings, sent as its count and then each string.
 */
package sapsystem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Wire
{
  private Vector parts = new Vector();
  private int next = 0;

  @SuppressWarnings("unchecked")
  public Wire add(Object part)
  {
    parts.add(part == null ? "" : String.valueOf(part));
    return this;
  }

  public String next()
  {
    return (String) parts.elementAt(next++);
  }

  public int nextInt()
  {
    return Integer.parseInt(next());
  }

  public void send(DataOutputStream out) throws IOException
  {
    out.writeInt(parts.size());
    for (int i = 0; i < parts.size(); i++)
    {
      out.writeUTF((String) parts.elementAt(i));
    }
    out.flush();
  }

  public static Wire receive(DataInputStream in) throws IOException
  {
    Wire message = new Wire();
    for (int n = in.readInt(); n > 0; n--)
    {
      message.add(in.readUTF());
    }
    return message;
  }
}
