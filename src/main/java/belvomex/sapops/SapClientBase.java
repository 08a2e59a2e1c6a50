/*
 * Builds an okb connection from the inputs of an RSBContext, applying the same inputs as
 * SapABAPCodeBase.connect through okb's own setters and also storing a charset input in a field.
 * connect must run first: it stores the context, clears failed, creates the connection with this
 * object as its iob, and sets logFile, verbosity and charset. checkFirewall and checkProxy add
 * their settings to that same connection. A static Hashtable shared by every instance is keyed by
 * connection key, and closeConnection drops a key's entry after acting on the given connection.
 */
package belvomex.sapops;

import XcoreXsapX10X5296.etb;
import XcoreXsapX10X5296.iob;
import XcoreXsapX10X5296.okb;
import XcoreXsapX10X5296.sg;
import XcoreXsapX10X5296.tk;

import java.util.Hashtable;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;

/**
 * Base class that sets up the SAP client connection and holds the fire&lt;Event&gt;
 * functionality.
 */
public class SapClientBase extends SapBase implements iob {


	/**
	 * Declares the charset and verbosity inputs; connect copies charset into the charset field and
	 * parses verbosity into the verbosity field.
	 */
	public static final String CHARSET_INPUTS = "<input name='charset' desc='The system code page used for Unicode to Multibyte translations. For example, utf-8.' />"
			                                  + "<input name='verbosity' desc='An integer representing the amount of data to write to the log file. Set to greater than 1 to write xml data.' />";
	/**
	 * Static, so one table serves every instance; Hashtable rejects null keys, and closeConnection
	 * is the only code in the document that touches it.
	 */
	protected static Hashtable connectionCache = new Hashtable();

	/**
	 * Replaced on each connect call; checkFirewall and checkProxy write to whichever instance it
	 * holds at the time.
	 */
	protected okb connection = null;

	protected boolean failed = false;
	protected int errorCode = 0;
	protected String errorMessage = "";

	protected String logFile = "";
	protected int verbosity = 1;
	/**
	 * Set only when tk.r returns false for the charset input, and connect never clears it, so a
	 * value from an earlier connect on the same object survives; logFile and verbosity follow the
	 * same rule.
	 */
	protected String charset = "";

	protected RSBContext context = null;

	protected void connect(RSBContext context) throws RSBException {
		this.context = context;

		failed = false;
		connection = new okb(this);
		// Called right after construction, before any input-driven setting is applied.
		connection.bV();

		if (!tk.r(context.getInput("logfile"))) {
			logFile = context.getInput("logfile");
			connection.V("LogPerformanceData=true");
			// Raw data logging needs both a logfile and a verbosity above 1 (parsed with 1 as the
			// fallback argument). A verbosity without a logfile adds neither setting.
			if (!tk.r(context.getInput("verbosity")) && tk.a(context.getInput("verbosity"), 1) > 1) {
				connection.V("LogRawData=True");
			}
		}
		if (!tk.r(context.getInput("verbosity"))) {
			verbosity = tk.o(context.getInput("verbosity"));
		}

		if (!tk.r(context.getInput(etb.L))) {
			connection.G(tk.c(context, etb.L, "sapops"));
		}

		// Applied here before endian type, language and connection type, earlier than in
		// SapABAPCodeBase, where it follows the proxy settings.
		String recordToFile = context.getInput("recordtofile");
		if (!tk.r(recordToFile)) {
			connection.V("RecordToFile=\"" + recordToFile + "\"");
		}

		if (!tk.r(context.getInput("charset"))) {
			charset = context.getInput("charset");
		}

		if (!tk.r(context.getInput("endiantype"))) {
			if (context.getInput("endiantype").toLowerCase().equals("little")) {
				connection.V("IntType=0");
			} else if (context.getInput("endiantype").toLowerCase().equals("big")) {
				connection.V("IntType=1");
			}
		}

		if (!tk.r(context.getInput("language"))) {
			connection.j(context.getInput("language"));
		}

		// For example "jco" upper-cases to JCO and sends CONNECTION_JCO (4) to connection.w; an
		// unknown value throws sg before the firewall, proxy or credential settings are added.
		if (!tk.r(context.getInput("connectiontype"))) {
			String connectionType = context.getInput("connectiontype").toUpperCase();
			if (connectionType.equals("NETWEAVER")) {
				connection.w(CONNECTION_NETWEAVER);
			} else if (connectionType.equals("CLASSIC")) {
				connection.w(CONNECTION_CLASSIC);
			} else if (connectionType.equals("CLASSIC_UNICODE")) {
				connection.w(CONNECTION_CLASSIC_UNICODE);
			} else if (connectionType.equals("SOAP")) {
				connection.w(CONNECTION_SOAP);
			} else if (connectionType.equals("JCO")) {
				connection.w(CONNECTION_JCO);
			} else {
				throw new sg("Could not understand connection type \"" + context.getInput("connectiontype")
						+ "\". Please enter either Netweaver, Classic, Classic_Unicode, Soap, or Jco as the connection type.");
			}
		}

		checkFirewall(context);
		checkProxy(context);

		// Allow for any argument that we support to be used to create the connection.
		if (context.getInputCount(etb.P) > 0) {
			// The bound is the input item's attribute count; each etb.P value goes to connection.V
			// unchanged.
			int otherCount = context.getInputItem().getAttrCount(etb.P);
			for (int i = 0; i < otherCount; i++)
				connection.V(context.getInput(etb.P, i));
		}

		connection.d(context.getInput("client"));
		connection.m(context.getInput("user"));
		connection.k(context.getInput("password"));

		if (!tk.r(context.getInput("destination"))) {
			connection.f(context.getInput("destination"));
		} 



		// Read with tk.a and 0 as the fallback argument.
		connection.x(tk.a(context.getInput("systemNumber"), 0));

		if (!tk.r(context.getInput("gatewayHost"))) {
			connection.g(context.getInput("gatewayHost"));
		}
		if (!tk.r(context.getInput("gatewayService"))) {
			connection.h(context.getInput("gatewayService"));
		}

		boolean sncMode = false;

		if (!tk.r(context.getInput("sncmode"))) {
			sncMode = tk.a(context.getInput("sncmode"), false);
		}

		if (sncMode) {
			connection.V("SncMode=\"" + sncMode + "\"");

			if (!tk.r(context.getInput("SncName"))) {
				connection.V("SncName=\"" + context.getInput("SncName") + "\"");
			}

			if (!tk.r(context.getInput("SncQop"))) {
				connection.V("SncQop=\"" + context.getInput("SncQop") + "\"");
			}

			if (!tk.r(context.getInput("SncPartnerName"))) {
				connection.V("SncPartnerName=\"" + context.getInput("SncPartnerName") + "\"");
			}

			if (!tk.r(context.getInput("SncLibPath"))) {
				connection.V("SncLibPath=\"" + context.getInput("SncLibPath") + "\"");
			}
		}

		String systemId = context.getInput("systemid");
		if (!tk.r(systemId)) {
			connection.V("SystemID=\"" + systemId + "\"");
		}
		String group = context.getInput("group");
		if (!tk.r(group)) {
			connection.V("Group=\"" + group + "\"");
		}

		// Precedence is rfcurl, then host, then messageserver. rfcurl sends CONNECTION_SOAP to
		// connection.w, replacing any connectiontype choice, and skips connection.bU, which both
		// other branches call.
		if (!tk.r(context.getInput("rfcurl"))) {
			connection.l(context.getInput("rfcurl"));
			connection.w(CONNECTION_SOAP);
		} else if (!tk.r(context.getInput("host"))) {
			connection.i(context.getInput("host"));
			connection.bU();
		} else if (!tk.r(context.getInput("messageserver"))) {
			connection.V("MessageServer=\"" + context.getInput("messageserver") + "\"");
			connection.bU();
		} else {
			throw new sg("The \"host\", \"messageserver\", or the \"rfcurl\" must be specified.");
		}

	}

	protected void checkProxy(RSBContext context) throws RSBException {
		// Proxy lines are added only when tk.a on the etb.E input, with false as fallback, yields
		// false and tk.r returns false for the etb.D input.
		if (!tk.a(context.getInput(etb.E), false)) {
			if (!tk.r(context.getInput(etb.D))) {

				String proxyAuthScheme = context.getInput(etb.J);
				if (!tk.r(proxyAuthScheme)) {
					if (proxyAuthScheme.toLowerCase().equals("basic"))
						connection.V("ProxyAuthScheme=" + etb.Y);
					else if (proxyAuthScheme.toLowerCase().equals("digest"))
						connection.V("ProxyAuthScheme=" + etb.ac);
					else if (proxyAuthScheme.toLowerCase().equals("proprietary"))
						connection.V("ProxyAuthScheme=" + etb.aa);
					else if (proxyAuthScheme.toLowerCase().equals("none"))
						connection.V("ProxyAuthScheme=" + etb.Z);
					else if (proxyAuthScheme.toLowerCase().equals("ntlm"))
						connection.V("ProxyAuthScheme=" + etb.ab);
				}
				connection.V("ProxyServer=" + context.getInput(etb.D));
				connection.V("ProxyPort=" + context.getInput(etb.F));
				if (!tk.r(context.getInput(etb.G))) {
					connection.V("ProxyUser=" + context.getInput(etb.G));
					connection.V("ProxyPassword=" + context.getInput(etb.H));
				}
				if (!tk.r(context.getInput(etb.K))) {
					connection.V("ProxyAuthorization=" + context.getInput(etb.K));
				}
			}
		}
	}

	protected void checkFirewall(RSBContext context) throws RSBException {
		// Nothing is added unless tk.r returns false for the etb.z input, which is also the
		// FirewallHost value.
		if (!tk.r(context.getInput(etb.z))) {
			String firewallType = context.getInput(etb.y);

			if (!tk.r(firewallType)) {
				if (firewallType.toLowerCase().equals("none"))
					connection.V("FirewallType=" + etb.U);
				else if (firewallType.toLowerCase().equals("tunnel"))
					connection.V("FirewallType=" + etb.V);
				else if (firewallType.toLowerCase().equals("socks4"))
					connection.V("FirewallType=" + etb.W);
				else if (firewallType.toLowerCase().equals("socks5"))
					connection.V("FirewallType=" + etb.X);
			}

			connection.V("FirewallHost=" + context.getInput(etb.z));
			connection.V("FirewallPort=" + context.getInput(etb.A));
			if (!tk.r(context.getInput(etb.B))) {
				connection.V("FirewallUser=" + context.getInput(etb.B));
				connection.V("FirewallPassword=" + context.getInput(etb.C));
			}
		}
	}

	/**
	 * Calls bN on conn only when conn.d() returns true, then drops the key from connectionCache.
	 * If a call on conn throws, the cache entry stays in place. Every exception, including the
	 * NullPointerException Hashtable throws for a null key, is absorbed, so nothing reaches the
	 * caller.
	 */
	protected void closeConnection(okb conn, String connectionKey) throws RSBException {
		try {
			if(conn.d()) conn.bN();
			if(connectionCache.containsKey(connectionKey)) {
				connectionCache.remove(connectionKey);
			}
		} catch (Exception e) {
		}
	}

	public void fireError(int errorCode, String errorMessage) {
		failed = true;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
	/**
	 * Writes CRLF, the timestamp, a tab, the verbosity, a tab, the status and CRLF, and only when
	 * verbosity is at least 2, so the default of 1 writes nothing; context is set whenever logFile
	 * is non-empty.
	 */
	public void fireStatus(String status) {
		if (logFile != null && logFile.length() > 0 && verbosity >= 2) {
			try {
				String ts = tk.a(tk.b(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				tk.a(context, "\r\n" + ts + "\t" + verbosity + "\t" + status + "\r\n", logFile, true);
			} catch (RSBException e) {
				// log could be locked; the status line is dropped
			}
		}

	}

	public void fireTableRow(String table, byte[] row) {
	}

	public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status,
			boolean[] accept) {
	}

	public void fireSSLStatus(String certSubject) {
	}
}
