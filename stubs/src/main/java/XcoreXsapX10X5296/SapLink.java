/*
 * Stand-in for what the SAP client components okb, uab and tob share: their settings, the logon
 * data and the connection to the SAP system stand-in (sapsystem.SapSystem). With a host or a
 * MessageServer setting they connect to port 3300 + the system number there; with an RFC URL to
 * its host and port, on first use. Errors that the system reports go to fireError before they are
 * thrown, and connect, calls and disconnect to fireStatus. Firewall, proxy and SNC settings are
 * kept, and nothing in this stand-in acts on them.
 */
package XcoreXsapX10X5296;

import belvomex.sap.RSBException;

import sapsystem.Wire;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.Hashtable;

class SapLink
{
  protected iob listener;
  protected Hashtable settings = new Hashtable();
  protected String client;
  protected String user;
  protected String password;
  protected String language;
  protected String destination;
  protected String gatewayHost;
  protected String gatewayService;
  protected String url;
  protected String host;
  protected String options;
  protected int systemNumber;
  protected int connectionType;

  private Socket socket = null;
  private DataInputStream in;
  private DataOutputStream out;

  SapLink(iob listener)
  {
    this.listener = listener;
  }

  void reset()
  {
    close();
    settings.clear();
    client = user = password = language = destination = gatewayHost = gatewayService = url = host = options = null;
    systemNumber = connectionType = 0;
  }

  /**
   * "Name=Value" sets a setting (the value may come quoted); "Name" returns one.
   */
  @SuppressWarnings("unchecked")
  String setting(String text)
  {
    int eq = text.indexOf('=');
    if (eq < 0)
    {
      return (String) settings.get(text.trim().toLowerCase());
    }
    String value = text.substring(eq + 1).trim();
    if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
    {
      value = value.substring(1, value.length() - 1);
    }
    settings.put(text.substring(0, eq).trim().toLowerCase(), value);
    return value;
  }

  void open() throws RSBException
  {
    String address = CoreUtils.isNullOrEmpty(host) ? setting("MessageServer") : host;
    int port = 3300 + systemNumber;
    if (!CoreUtils.isNullOrEmpty(url))
    {
      URI uri = URI.create(url);
      address = uri.getHost();
      port = uri.getPort() < 0 ? port : uri.getPort();
    }
    if (CoreUtils.isNullOrEmpty(address))
    {
      throw new sg("No host, message server or RFC URL is set.");
    }
    listener.fireStatus("Connecting to " + address + ":" + port);
    try
    {
      socket = new Socket(address, port);
      in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }
    catch (IOException e)
    {
      socket = null;
      throw new sg("Unable to connect to the SAP system at " + address + ":" + port + ": " + e.getMessage());
    }
    try
    {
      String system = exchange("Logging on as " + user + " in client " + client,
        new Wire().add("LOGON").add(client).add(user).add(password).add(language)).next();
      listener.fireStatus("Logged on to " + system);
    }
    catch (RSBException e)
    {
      close();
      throw e;
    }
  }

  boolean isOpen()
  {
    return socket != null;
  }

  void close()
  {
    if (socket != null)
    {
      try
      {
        new Wire().add("BYE").send(out);
        socket.close();
      }
      catch (IOException e)
      {
        // the system has gone already
      }
      socket = null;
      listener.fireStatus("Disconnected");
    }
  }

  /**
   * Sends a request, connecting first if need be, and returns the reply past its "OK".
   */
  Wire exchange(String status, Wire request) throws RSBException
  {
    if (socket == null)
    {
      open();
    }
    listener.fireStatus(status);
    Wire reply;
    try
    {
      request.send(out);
      reply = Wire.receive(in);
    }
    catch (IOException e)
    {
      close();
      throw new sg("The connection to the SAP system failed: " + e.getMessage());
    }
    if (reply.next().equals("ERR"))
    {
      int code = reply.nextInt();
      String message = reply.next();
      listener.fireError(code, message);
      throw new sg(message);
    }
    return reply;
  }
}
