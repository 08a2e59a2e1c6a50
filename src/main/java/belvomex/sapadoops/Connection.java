/*
 * Transfers connection settings from the language service's '_connection' item onto an item that
 * is about to be passed to an SAP call, and exposes a few single settings to callers.
 * setupConnection copies each property only when it holds a value, often renaming it to the key
 * the target expects, such as DestinationHost to destination or FirewallServer to firewall_server.
 * Each getter looks up the same '_connection' item again and returns one raw attribute. The class
 * keeps no state, so its methods can be called in any order.
 */
package belvomex.sapadoops;

import XcoreXsapX10X5296.Utils;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBItem;
import belvomex.sap.RSBLanguageService;

public class Connection
{
  public static void setupConnection(RSBContext context, RSBItem item)
    throws RSBException
  {
    RSBLanguageService languageService = 
      (RSBLanguageService) context.getService("language.service");

    // All values below come from this single item, fetched through the service registered as
    // language.service.
    RSBItem conn = languageService.getItem("_connection");
    
    // Only non-empty connection properties are passed on to the item.
    if (!Utils.isEmpty(conn.getAttr("Client")))
    {
      item.setAttr("client", conn.getAttr("client"));
    }
    
    if (!Utils.isEmpty(conn.getAttr("User")))
    {
      item.setAttr("user", conn.getAttr("User"));
    }

    if (!Utils.isEmpty(conn.getAttr("Password")))
    {
      item.setAttr("password", conn.getAttr("Password"));
    }

    if (!Utils.isEmpty(conn.getAttr("host")))
    {
      item.setAttr("host", conn.getAttr("host"));
    }

    if (!Utils.isEmpty(conn.getAttr("DestinationHost")))
    {
      item.setAttr("destination", conn.getAttr("destinationhost"));
    }

    if (!Utils.isEmpty(conn.getAttr("GatewayHost")))
    {
      item.setAttr("gatewayhost", conn.getAttr("gatewayhost"));
    }

    if (!Utils.isEmpty(conn.getAttr("GatewayService")))
    {
      item.setAttr("gatewayservice", conn.getAttr("gatewayservice"));
    }

    if (!Utils.isEmpty(conn.getAttr("SystemNumber")))
    {
      item.setAttr("systemnumber", conn.getAttr("systemnumber"));
    }

    if (!Utils.isEmpty(conn.getAttr("Group")))
    {
      item.setAttr("group", conn.getAttr("group"));
    }

    if (!Utils.isEmpty(conn.getAttr("MessageServer")))
    {
      item.setAttr("messageserver", conn.getAttr("messageserver"));
    }

    if (!Utils.isEmpty(conn.getAttr("SystemID")))
    {
      item.setAttr("systemid", conn.getAttr("systemid"));
    }
    
    if (!Utils.isEmpty(conn.getAttr("SncMode")))
    {
      item.setAttr("sncmode", conn.getAttr("SncMode"));
    }

    if (!Utils.isEmpty(conn.getAttr("SncName")))
    {
      item.setAttr("sncname", conn.getAttr("SncName"));
    }

    if (!Utils.isEmpty(conn.getAttr("SncQop")))
    {
      item.setAttr("sncqop", conn.getAttr("SncQop"));
    }

    if (!Utils.isEmpty(conn.getAttr("SncPartnerName")))
    {
      item.setAttr("sncpartnername", conn.getAttr("SncPartnerName"));
    }

    if (!Utils.isEmpty(conn.getAttr("SncLibPath")))
    {
      item.setAttr("snclibpath", conn.getAttr("SncLibPath"));
    }

    // A charset of default in any letter case counts as unset, so 'Default' is not copied to the
    // item.
    if (!Utils.isEmpty(conn.getAttr("Charset")) && 
         !conn.getAttr("Charset").toLowerCase().equals("default"))
    {
      item.setAttr("charset", conn.getAttr("charset"));
    }

    if (!Utils.isEmpty(conn.getAttr("connectiontype")))
    {
      item.setAttr("connectiontype", conn.getAttr("connectiontype"));
    }

    if (!Utils.isEmpty(conn.getAttr("endiantype")))
    {
      item.setAttr("endiantype", conn.getAttr("endiantype"));
    }

    if (!Utils.isEmpty(conn.getAttr("readtablefunction")))
    {
      item.setAttr("readtablefunction", conn.getAttr("readtablefunction"));
    }
    
    // A SOAP endpoint URL overrides any connectiontype copied above because this step runs later;
    // moving it before that step would let the configured type win.
    if (!Utils.isEmpty(conn.getAttr("RFCUrl")))
    {
      item.setAttr("rfcurl", conn.getAttr("rfcurl"));
      item.setAttr("connectiontype", "SOAP");
    }

    if (!Utils.isEmpty(conn.getAttr("language")))
    {
      item.setAttr("language", conn.getAttr("language"));
    }

    // Verbosity defaults to 1 and is parsed here only to decide whether the log file is passed on.
    // With verbosity '2' the logfile setting is copied; with no verbosity the value stays 1 and
    // the log file is dropped.
    int verbosity = 1;
    
    if (!Utils.isEmpty(conn.getAttr("verbosity")))
    {
      verbosity = Utils.toInt(conn.getAttr("verbosity"));
    }

    item.setAttr("Verbosity", "" + verbosity);

    if (!Utils.isEmpty(conn.getAttr("logfile")) && (verbosity > 1))
    {
      item.setAttr("Logfile", conn.getAttr("logfile"));
    }

    // When verbosity is given, its raw text replaces the number written above. The parsed value
    // therefore only affects the Logfile decision, and the item carries '1' only when verbosity is
    // absent.
    if (!Utils.isEmpty(conn.getAttr("verbosity")))
    {
      item.setAttr("Verbosity", conn.getAttr("verbosity"));
    }

    if (!Utils.isEmpty(conn.getAttr("Recordtofile")))
    {
      item.setAttr("recordtofile", conn.getAttr("Recordtofile"));
    }


    if (!Utils.isEmpty(conn.getAttr("FirewallServer")))
    {
      item.setAttr("firewall_server", conn.getAttr("FirewallServer"));
    }
    
    // The firewall type and the proxy auto-detect and authentication scheme values are
    // upper-cased, so 'basic' arrives as 'BASIC'. The other firewall and proxy settings are passed
    // as written.
    if (!Utils.isEmpty(conn.getAttr("FirewallType")))
    {
      item.setAttr("firewall_type", conn.getAttr("FirewallType").toUpperCase());
    }

    if (!Utils.isEmpty(conn.getAttr("FirewallUser")))
    {
      item.setAttr("firewall_user", conn.getAttr("FirewallUser"));
    }

    if (!Utils.isEmpty(conn.getAttr("FirewallPassword")))
    {
      item.setAttr("firewall_password", conn.getAttr("FirewallPassword"));
    }

    if (!Utils.isEmpty(conn.getAttr("FirewallPort")))
    {
      item.setAttr("firewall_port", conn.getAttr("FirewallPort"));
    }

    if (!Utils.isEmpty(conn.getAttr("ProxyAutoDetect")))
    {
      item.setAttr("proxy_auto", conn.getAttr("ProxyAutoDetect").toUpperCase());
    }

    if (!Utils.isEmpty(conn.getAttr("ProxyAuthScheme")))
    {
      item.setAttr("proxy_authscheme", conn.getAttr("ProxyAuthScheme").toUpperCase());
    }

    if (!Utils.isEmpty(conn.getAttr("ProxySSLType")))
    {
      item.setAttr("proxy_ssltype", conn.getAttr("ProxySSLType"));
    }

    if (!Utils.isEmpty(conn.getAttr("ProxyServer")))
    {
      item.setAttr("proxy_server", conn.getAttr("ProxyServer"));
    }

    if (!Utils.isEmpty(conn.getAttr("ProxyUser")))
    {
      item.setAttr("proxy_user", conn.getAttr("ProxyUser"));
    }

    if (!Utils.isEmpty(conn.getAttr("ProxyPassword")))
    {
      item.setAttr("proxy_password", conn.getAttr("ProxyPassword"));
    }

    if (!Utils.isEmpty(conn.getAttr("ProxyPort")))
    {
      item.setAttr("proxy_port", conn.getAttr("ProxyPort"));
    }

    if (!Utils.isEmpty(conn.getAttr("Timeout")))
    {
      item.setAttr("timeout", conn.getAttr("Timeout"));
    }
  }
  
  /**
   * Returns the connectionobject attribute exactly as stored; no hash is computed here.
   */
  public static String getConnectionHashcode(RSBContext context)
    throws RSBException
  {
    RSBLanguageService languageService = 
      (RSBLanguageService) context.getService("language.service");

    RSBItem conn = languageService.getItem("_connection");
    
    return conn.getAttr("connectionobject");
  }
  
  /**
   * Returns maxrows as text; converting it to a number is left to the caller.
   */
  public static String getMaxRows(RSBContext context)
    throws RSBException
  {
    RSBLanguageService languageService = 
      (RSBLanguageService) context.getService("language.service");

    RSBItem conn = languageService.getItem("_connection");
    
    return conn.getAttr("maxrows");
  }

  
  public static String getReadTableFunction(RSBContext context)
    throws RSBException
  {
    RSBLanguageService languageService = 
      (RSBLanguageService) context.getService("language.service");

    RSBItem conn = languageService.getItem("_connection");
    
    return conn.getAttr("readtablefunction");
  }
  
  /**
   * CreateQuerySchema refuses to build a schema when this value is empty.
   */
  public static String getLocation(RSBContext context)
    throws RSBException
  {
    RSBLanguageService languageService = 
      (RSBLanguageService) context.getService("language.service");

    RSBItem conn = languageService.getItem("_connection");
    
    return conn.getAttr("location");
  }
}
