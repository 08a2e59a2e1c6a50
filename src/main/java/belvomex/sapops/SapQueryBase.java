/*
 * Builds and configures a SAP connector from the named inputs of an RSBContext, and records the
 * error and status callbacks it receives. connect creates a new uab, passing this object, then
 * feeds it settings in a fixed order: logging, code page, integer byte order, language, connection
 * type, firewall, proxy, extra settings, credentials, system number, gateway, SNC, system ID and
 * group, and last the endpoint. fireError and fireStatus read and write the same fields that
 * connect sets, so status logging stays off until connect has stored a log file and a verbosity of
 * 2 or more.
 */
package belvomex.sapops;

import XcoreXsapX10X5296.etb;
import XcoreXsapX10X5296.fi;
import XcoreXsapX10X5296.sg;
import XcoreXsapX10X5296.tk;
import XcoreXsapX10X5296.uab;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;

public class SapQueryBase extends SapBase implements fi{	
	/** General Constants */
	public static final int CONSTANT_5 = 5;
	public static final int CONSTANT_6 = 6;
	public static final int CONSTANT_7 = 7;
	public static final int CONSTANT_8 = 8;
	public static final int CONSTANT_9 = 9;
	/**
	 * Put into "IntType=" settings by connect: ENDIAN_LITTLE for an endiantype input of "little",
	 * ENDIAN_BIG for "big".
	 */
	public static final int ENDIAN_LITTLE = 0;
	public static final int ENDIAN_BIG = 1;
	
	/**
	 * XML description of the charset input; TestSapConnection.info() joins it into its descriptor.
	 */
	public static final String CHARSET_INPUT_INFO = 
		"<input name='charset' desc='The system code page used for Unicode to Multibyte translations. For example, utf-8.' />" ;
	
 
	
	
	/**
	 * Replaced with a new uab on every connect call, so settings from an earlier call do not carry
	 * over.
	 */
	protected uab connector = null;
	/**
	 * Cleared at the start of connect and set only by fireError, so it reflects errors since the
	 * latest connect.
	 */
	protected boolean hasError = false;
	protected int errorCode = 0;
	protected String errorMessage = "";
	protected String logFile = "";
	/**
	 * Defaults to 1, which keeps fireStatus silent; connect overwrites it whenever a verbosity
	 * input is given.
	 */
	protected int verbosity = 1;
	protected String charset = "";
  
	/**
	 * Stored by connect and later handed to the log-file write in fireStatus.
	 */
	protected RSBContext context = null;
	
	
	/**
	 * Every optional input is guarded by tk.r before use, while client, user, password and
	 * systemNumber are passed on unconditionally. It throws sg for an unknown connection type or
	 * when none of rfcurl, host and messageserver is given.
	 */
	protected void connect(RSBContext context) throws RSBException {
		this.context = context;
		hasError = false;

		// The connector is built before any setting is applied, because every later step calls
		// methods on it.
		connector = new uab(this);
		
	   	connector.bY();
	   
	   	// LogPerformanceData is requested only when a log file is named. LogRawData also needs
	   	// verbosity above 1: "2" qualifies, while "1" or an absent value, which falls back to 1,
	   	// does not.
	   	if (!tk.r(context.getInput("logfile"))){
	   		logFile = context.getInput("logfile");
	   		connector.T("LogPerformanceData=true");

	   		if (!tk.r(context.getInput("verbosity")) && tk.a(context.getInput("verbosity"), 1) > 1)	    
		    	connector.T("LogRawData=True");	    
	   	}

	   	// Read outside the logfile block, so a verbosity given without a log file is still stored
	   	// but has no effect in fireStatus.
	   	if (!tk.r(context.getInput("verbosity")))
	   		verbosity = tk.o(context.getInput("verbosity"));	    
	    
	    if (!tk.r(context.getInput(etb.L)))
	    	connector.D(tk.c(context, etb.L, "sapops"));

	    if (!tk.r(context.getInput("charset")))
	    	charset = context.getInput("charset");
	    				
	    if (!tk.r(context.getInput("endiantype"))) {
	    	// Lower-casing lets "Little" or "BIG" match; any other value adds no IntType setting.
	    	if (context.getInput("endiantype").toLowerCase().equals("little")) {
	    		connector.T("IntType=" + ENDIAN_LITTLE);
	    	}else if (context.getInput("endiantype").toLowerCase().equals("big")) {
	    		connector.T("IntType=" + ENDIAN_BIG);
	    	}
	    }
	    
	    if (!tk.r(context.getInput("language"))) {
	    	connector.i(context.getInput("language"));
	    }
	    
	    if (!tk.r(context.getInput("connectiontype"))){
	    	// Upper-casing makes the match ignore case, so "classic_unicode" selects
	    	// CONNECTION_CLASSIC_UNICODE (2). Any unlisted value throws and names the raw input.
	    	String type = context.getInput("connectiontype").toUpperCase();
	    	
	    	if (type.equals("NETWEAVER")){
	    		connector.p(CONNECTION_NETWEAVER);
	    	}
	    	else if (type.equals("CLASSIC")){
	    		connector.p(CONNECTION_CLASSIC);
	    	}
	    	else if (type.equals("CLASSIC_UNICODE")){
	    		connector.p(CONNECTION_CLASSIC_UNICODE);
	    	}
	    	else if (type.equals("SOAP")){
	    		connector.p(CONNECTION_SOAP);
	    	}
	    	else if (type.equals("JCO")){
	    		connector.p(CONNECTION_JCO);
	    	}
	    	else{
	    		throw new sg("Could not understand connection type \"" + context.getInput("connectiontype") + "\". Please enter either Netweaver, Classic, Classic_Unicode, Soap, or Jco as the connection type.");
	    	}
	    }
	    
	    // Handle firewall settings.
	    checkFirewall(context);
	    
	    // Handle http proxy settings.
	    checkProxy(context);
	    
	    String recordToFile = context.getInput("recordtofile");
	    if (!tk.r(recordToFile)){
	    	connector.T("RecordToFile=\"" + recordToFile + "\"");
	    }
	    
	    // Each value of the etb.P input is sent as a raw setting string, in input order. The loop
	    // bound comes from the attribute count of the input item, not from getInputCount.
	    if (context.getInputCount(etb.P) > 0){
	    	int otherCount = context.getInputItem().getAttrCount(etb.P);
	    	for (int i = 0; i < otherCount; i++){
	    		connector.T(context.getInput(etb.P, i));
	    	}
	    }
 
	    // Credentials are sent even when empty, unlike the optional inputs guarded above.
	    connector.c(context.getInput("client"));
	    connector.l(context.getInput("user"));
		connector.j(context.getInput("password"));

	    if (!tk.r(context.getInput("destination"))){
	    	connector.e(context.getInput("destination"));
	    }
	    
	    connector.q(tk.a(context.getInput("systemNumber"), 0));   
	    
	    if (!tk.r(context.getInput("gatewayHost"))){
	    	connector.f(context.getInput("gatewayHost"));
	    }
	    
	    if (!tk.r(context.getInput("gatewayService"))){
	    	connector.g(context.getInput("gatewayService"));
	    }
	    
	    //handle snc prop.
	    boolean sncmode = false;
	    // sncmode stays false unless an input is given, so none of the Snc* settings below are
	    // sent without it.
	    if (!tk.r(context.getInput("sncmode"))){
	    	sncmode = tk.a(context.getInput("sncmode"), false);
	    }
	    
	    if (sncmode){
	    	// With sncmode true this sends SncMode="true"; the Snc* values that follow are each
	    	// quoted the same way.
	    	connector.T("SncMode=\"" + sncmode + "\"");
	    	
	    	if (!tk.r(context.getInput("SncName"))){
		    	connector.T("SncName=\"" + context.getInput("SncName") + "\"");
		    }
		    if (!tk.r(context.getInput("SncQop"))){
		    	connector.T("SncQop=\"" + context.getInput("SncQop") + "\"");
		    }
		    if (!tk.r(context.getInput("SncPartnerName"))){
		    	connector.T("SncPartnerName=\"" + context.getInput("SncPartnerName") + "\"");
		    }
		    if (!tk.r(context.getInput("SncLibPath"))){
		    	connector.T("SncLibPath=\"" + context.getInput("SncLibPath") + "\"");
		    }
	    }
	    

	    String systemId = context.getInput("systemid");
	    if (!tk.r(systemId)) {
	    	connector.T("SystemID=\"" + systemId + "\"");
	    }
	    
	    String group = context.getInput("group");
	    if (!tk.r(group)) {
	    	connector.T("Group=\"" + group + "\"");
	    }
	    

	    // rfcurl takes precedence over host and messageserver. Its p call runs after the
	    // connectiontype block, so it forces CONNECTION_SOAP (3) whatever type was requested.
	    if (!tk.r(context.getInput("rfcurl"))){
	    	// use WS connection.
	    	connector.k(context.getInput("rfcurl"));
	    	connector.p(CONNECTION_SOAP);
	    } else if (!tk.r(context.getInput("host"))) {
	    	// use RFC connection
		    connector.h(context.getInput("host"));
		    // bX follows a host or message server setting but is never called on the rfcurl
		    // branch.
		    connector.bX();
		  //Load Balancing or Multi Server
	    } else if (!tk.r(context.getInput("messageserver"))) {
	    	// use RFC connection.
	    	connector.T("MessageServer=\"" + context.getInput("messageserver") + "\"");
		    connector.bX();
	    }else {
	    	// Reached only after every earlier setting has been applied to the connector, so it
	    	// fails late rather than before configuration.
	    	throw new sg("The \"host\", \"messageserver\", or the \"rfcurl\" must be specified.");
	    }
	    
	    
	}
	
	
	
	
	/**
	 * Proxy settings are written only when tk.a on etb.E yields false and an etb.D value is
	 * present. Type names match case-insensitively; an unlisted type adds no ProxyAuthScheme, yet
	 * server and port are still written.
	 */
	protected void checkProxy(RSBContext context) throws RSBException {
		if (!tk.a(context.getInput(etb.E), false) && !tk.r(context.getInput(etb.D))){
 			String proxyType = context.getInput(etb.J);
 			if (!tk.r(proxyType)){
 				if (proxyType.toLowerCase().equals("basic")){
 					connector.T("ProxyAuthScheme=" + etb.Y) ;
 				}
 				else if (proxyType.toLowerCase().equals("digest")){
 					connector.T("ProxyAuthScheme=" + etb.ac) ;
 				}
 				else if (proxyType.toLowerCase().equals("proprietary")){
 					connector.T("ProxyAuthScheme=" + etb.aa) ;
 				}
 				else if (proxyType.toLowerCase().equals("none")){
 					connector.T("ProxyAuthScheme=" + etb.Z) ;
 				}
 				else if (proxyType.toLowerCase().equals("ntlm")){
 					connector.T("ProxyAuthScheme=" + etb.ab) ;
 				} 
 			}
 			connector.T("ProxyServer=" + context.getInput(etb.D));
 			connector.T("ProxyPort=" + context.getInput(etb.F));
 			// ProxyPassword is written only together with ProxyUser, even if the etb.H value is
 			// empty.
 			if (!tk.r(context.getInput(etb.G))) {
 				connector.T("ProxyUser=" + context.getInput(etb.G)); 
 				connector.T("ProxyPassword=" + context.getInput(etb.H)); 
 			}
 			if (!tk.r(context.getInput(etb.K))) {
 				connector.T("ProxyAuthorization=" + context.getInput(etb.K));
 			}
    	}
	}
	
	/**
	 * Firewall settings are written only when an etb.z host is present. Types match
	 * case-insensitively, and an unlisted type still leaves host and port set.
	 */
	protected void checkFirewall(RSBContext context) throws RSBException {
		if (!tk.r(context.getInput(etb.z))){ 
			String firewallType = context.getInput(etb.y);
			if (!tk.r(firewallType)){
				if (firewallType.toLowerCase().equals("none")) {
					connector.T("FirewallType=" + etb.U) ;
				}
				else if (firewallType.toLowerCase().equals("tunnel")) {
					connector.T("FirewallType=" + etb.V) ;
				}
				else if (firewallType.toLowerCase().equals("socks4")) {
					connector.T("FirewallType=" + etb.W) ;
				}
				else if (firewallType.toLowerCase().equals("socks5")) {
					connector.T("FirewallType=" + etb.X);
				}
			}
			connector.T("FirewallHost=" + context.getInput(etb.z));
			connector.T("FirewallPort=" + context.getInput(etb.A));
			// FirewallPassword goes out only alongside FirewallUser.
			if (!tk.r(context.getInput(etb.B))) {
				connector.T("FirewallUser=" + context.getInput(etb.B));
				connector.T("FirewallPassword=" + context.getInput(etb.C)); 
			}
		}
	}
    
	/**
	 * Maps a numeric field-type code to its display name; codes not listed, such as 11, yield an
	 * empty string rather than an error.
	 */
	protected String getType(int type){
		
		String typeStr = "";
		if (type == 4){
			typeStr = "Binary";
		}
		else if (type == 0){
			typeStr = "Characters";
		}
		else if (type == 1){
			typeStr = "Date";
		}
		else if (type == 23){
			typeStr = "DecF16";
		}
		else if (type == 24){
			typeStr = "DecF34";
		}
		else if (type == 7){
			typeStr = "Float";
		}
		else if (type == 10){
			typeStr = "Int1";
		}
		else if (type == 9){
			typeStr = "Int2";
		}
		else if (type == 8){
			typeStr = "Integer";
		}
		else if (type == 14){
			typeStr = "Null";
		}
		else if (type == 6){
			typeStr = "Number";
		}
		else if (type == 2){
			typeStr = "PackedDecimal";
		}
		else if (type == 29){
			typeStr = "String";
		}
		else if (type == 17){
			typeStr = "Structure";
		}
		else if (type == 5){
			typeStr = "Table";
		}
		else if (type == 3){
			typeStr = "Time";
		}
		else if (type == 28){
			typeStr = "XMLData";
		}
		else if (type == 30){
			typeStr = "XString";
		}
		
		return typeStr;
	}
	
	
	// Events
	  
	public void fireError(int errorCode, String errorMessage) {
		// Only the most recent error is kept, because each call overwrites code and message.
		hasError = true;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	/**
	 * Leaves the accept array untouched, so whatever value the caller placed in it stands.
	 */
	public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject,
			String certIssuer, String status, boolean[] accept) {
		
	}

	public void fireSSLStatus(String message) {		
		
	}

	public void fireStatus(String message) {
		
		// The time format gives a line such as "2xxx-MM-ddTHH:mm:ss.SSS+0000", followed by a tab,
		// the verbosity, a tab and the message, framed by CRLF pairs.
		if (logFile != null && logFile.length() > 0 && verbosity >= 2)
		{
			try {
				String dateString = tk.a(tk.b(),
				"yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				tk.a(context, "\r\n" + dateString + "\t" + verbosity + "\t" + message + "\r\n", logFile, true);
			} catch (RSBException e) {						
				// Failures to write the log file are ignored.
			}
		}
		
		
	}

	/**
	 * Row data is ignored here.
	 */
	public void fireTableRow(String tableName, byte[] rowData) {
		
		
	}

	
}
