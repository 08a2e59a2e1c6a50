/*
 * Turns the inputs of an RSBContext into settings on a tob builder, then picks the endpoint the
 * builder uses, and records errors and writes status lines through the fire methods it offers as a
 * dxa. connect must run first: it stores the context, clears failed, creates the builder with this
 * object, and sets logFile and verbosity, which fireStatus reads later. checkFirewall and
 * checkProxy are called from connect and write to that same builder. Endpoint selection is the
 * last step, so a request that names no endpoint throws only after every other setting was
 * applied.
 */
package belvomex.sapops;

import XcoreXsapX10X5296.dxa;
import XcoreXsapX10X5296.etb;
import XcoreXsapX10X5296.sg;
import XcoreXsapX10X5296.tk;
import XcoreXsapX10X5296.tob;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;

/**
 * Base class that sets up the SAP connection and holds the fire&lt;Event&gt; functionality.
 */
public class SapABAPCodeBase extends SapBase implements dxa {
	
	public static final String CODEPAGE_INPUT = "<input name='codepage' desc='The system code page used for Unicode to Multibyte translations.' default='utf-8' />";

	/**
	 * Replaced on each connect call; checkFirewall and checkProxy write to whichever instance it
	 * holds, so they need connect to have run first.
	 */
	protected tob builder = null;

	/**
	 * failed, errorCode and errorMessage hold the last report from fireError; connect resets only
	 * failed, so an older code and message remain until the next error.
	 */
	protected boolean failed = false;
	protected int errorCode = 0;
	protected String errorMessage = "";

	/**
	 * Set only when tk.r returns false for the logfile input, and connect never clears it, so a
	 * value from an earlier connect on the same object survives a later call without that input;
	 * verbosity behaves the same way.
	 */
	protected String logFile = "";
	protected int verbosity = 1;

	protected RSBContext context = null;

	/**
	 * Creates the SAP component and configures it from the request inputs.
	 * 
	 * @param context
	 *            the context for the request
	 */
	protected void connect(RSBContext context) throws RSBException {
		this.context = context;

		failed = false;
		builder = new tob(this);
		builder.bz();

		// With a logfile, performance logging is always added; raw logging is also added when
		// tk.a, given 1 as fallback, yields more than 1 for verbosity, for example "2".
		if (!tk.r(context.getInput("logfile"))) {
			logFile = context.getInput("logfile");
			builder.Q("LogPerformanceData=true");
			if (!tk.r(context.getInput("verbosity")) && tk.a(context.getInput("verbosity"), 1) > 1) {
				builder.Q("LogRawData=True");
			}
		}
		if (!tk.r(context.getInput("verbosity"))) {
			verbosity = tk.o(context.getInput("verbosity"));
		}
		if (!tk.r(context.getInput(etb.L))) {
			builder.i(tk.c(context, etb.L, "sapops"));
		}

		// Matched case-insensitively: "Little" gives IntType=0, "BIG" gives IntType=1, and any
		// other value adds no IntType line.
		if (!tk.r(context.getInput("endiantype"))) {
			if (context.getInput("endiantype").toLowerCase().equals("little")) {
				builder.Q("IntType=0");
			} else if (context.getInput("endiantype").toLowerCase().equals("big")) {
				builder.Q("IntType=1");
			}
		}

		if (!tk.r(context.getInput("language"))) {
			builder.i(context.getInput("language"));
		}

		// Upper-cased before matching, so "classic_unicode" selects CONNECTION_CLASSIC_UNICODE (2)
		// and an unknown value throws sg; the rfcurl branch at the end can still replace this
		// choice with CONNECTION_SOAP.
		if (!tk.r(context.getInput("connectiontype"))) {
			String connectionType = context.getInput("connectiontype").toUpperCase();
			if (connectionType.equals("NETWEAVER")) {
				builder.a(CONNECTION_NETWEAVER);
			} else if (connectionType.equals("CLASSIC")) {
				builder.a(CONNECTION_CLASSIC);
			} else if (connectionType.equals("CLASSIC_UNICODE")) {
				builder.a(CONNECTION_CLASSIC_UNICODE);
			} else if (connectionType.equals("SOAP")) {
				builder.a(CONNECTION_SOAP);
			} else if (connectionType.equals("JCO")) {
				builder.a(CONNECTION_JCO);
			} else {
				throw new sg("Could not understand connection type \"" + context.getInput("connectiontype")
						+ "\". Please enter either Netweaver, Classic, Classic_Unicode, Soap, or Jco as the connection type.");
			}
		}

		checkFirewall(context);
		checkProxy(context);

		String recordToFile = context.getInput("recordtofile");
		if (!tk.r(recordToFile)) {
			builder.Q("RecordToFile=\"" + recordToFile + "\"");
		}

		// Allow for any argument that we support to be used to create the connection.
		if (context.getInputCount(etb.P) > 0) {
			// The loop bound comes from the input item's attribute count, not from getInputCount;
			// each etb.P value goes unchanged to builder.Q, after the firewall and proxy lines and
			// before the credentials.
			int otherCount = context.getInputItem().getAttrCount(etb.P);
			for (int i = 0; i < otherCount; i++)
				builder.Q(context.getInput(etb.P, i));
		}

		builder.c(context.getInput("client"));
		builder.l(context.getInput("user"));
		builder.j(context.getInput("password"));

		if (!tk.r(context.getInput("destination"))) {
			builder.e(context.getInput("destination"));
		}

		builder.b(tk.a(context.getInput("systemNumber"), 0));

		if (!tk.r(context.getInput("gatewayHost"))) {
			builder.f(context.getInput("gatewayHost"));
		}
		if (!tk.r(context.getInput("gatewayService"))) {
			builder.g(context.getInput("gatewayService"));
		}

		boolean sncMode = false;

		if (!tk.r(context.getInput("sncmode"))) {
			sncMode = tk.a(context.getInput("sncmode"), false);
		}

		// Settings are added only for a true value, so the line written is always SncMode="true";
		// each other Snc value is wrapped in double quotes and added only when given.
		if (sncMode) {
			builder.Q("SncMode=\"" + sncMode + "\"");

			if (!tk.r(context.getInput("SncName"))) {
				builder.Q("SncName=\"" + context.getInput("SncName") + "\"");
			}

			if (!tk.r(context.getInput("SncQop"))) {
				builder.Q("SncQop=\"" + context.getInput("SncQop") + "\"");
			}

			if (!tk.r(context.getInput("SncPartnerName"))) {
				builder.Q("SncPartnerName=\"" + context.getInput("SncPartnerName") + "\"");
			}

			if (!tk.r(context.getInput("SncLibPath"))) {
				builder.Q("SncLibPath=\"" + context.getInput("SncLibPath") + "\"");
			}
		}

		String systemId = context.getInput("systemid");
		if (!tk.r(systemId)) {
			builder.Q("SystemID=\"" + systemId + "\"");
		}
		String group = context.getInput("group");
		if (!tk.r(group)) {
			builder.Q("Group=\"" + group + "\"");
		}

		// Precedence is rfcurl, then host, then messageserver. rfcurl also forces CONNECTION_SOAP,
		// overriding connectiontype, and skips builder.by, which both other branches call.
		if (!tk.r(context.getInput("rfcurl"))) {
			builder.k(context.getInput("rfcurl"));
			builder.a(CONNECTION_SOAP);
		} else if (!tk.r(context.getInput("host"))) {
			builder.h(context.getInput("host"));
			builder.by();
		} else if (!tk.r(context.getInput("messageserver"))) {
			builder.Q("MessageServer=\"" + context.getInput("messageserver") + "\"");
			builder.by();
		} else {
			throw new sg("The \"host\", \"messageserver\", or the \"rfcurl\" must be specified.");
		}

	}

	/**
	 * Proxy lines are added only when tk.a on the etb.E input, with false as fallback, yields
	 * false and tk.r returns false for the etb.D input.
	 */
	protected void checkProxy(RSBContext context) throws RSBException {
		if (!tk.a(context.getInput(etb.E), false)) {
			if (!tk.r(context.getInput(etb.D))) {

				String proxyAuthScheme = context.getInput(etb.J);
				if (!tk.r(proxyAuthScheme)) {
					if (proxyAuthScheme.toLowerCase().equals("basic"))
						builder.Q("ProxyAuthScheme=" + etb.Y);
					else if (proxyAuthScheme.toLowerCase().equals("digest"))
						builder.Q("ProxyAuthScheme=" + etb.ac);
					else if (proxyAuthScheme.toLowerCase().equals("proprietary"))
						builder.Q("ProxyAuthScheme=" + etb.aa);
					else if (proxyAuthScheme.toLowerCase().equals("none"))
						builder.Q("ProxyAuthScheme=" + etb.Z);
					else if (proxyAuthScheme.toLowerCase().equals("ntlm"))
						builder.Q("ProxyAuthScheme=" + etb.ab);
				}
				builder.Q("ProxyServer=" + context.getInput(etb.D));
				builder.Q("ProxyPort=" + context.getInput(etb.F));
				if (!tk.r(context.getInput(etb.G))) {
					builder.Q("ProxyUser=" + context.getInput(etb.G));
					builder.Q("ProxyPassword=" + context.getInput(etb.H));
				}
				if (!tk.r(context.getInput(etb.K))) {
					builder.Q("ProxyAuthorization=" + context.getInput(etb.K));
				}
			}
		}
	}

	protected void checkFirewall(RSBContext context) throws RSBException {
		// Everything hinges on the etb.z input, which is also written as FirewallHost; a type or
		// user given without it adds nothing.
		if (!tk.r(context.getInput(etb.z))) {
			String firewallType = context.getInput(etb.y);

			if (!tk.r(firewallType)) {
				if (firewallType.toLowerCase().equals("none"))
					builder.Q("FirewallType=" + etb.U);
				else if (firewallType.toLowerCase().equals("tunnel"))
					builder.Q("FirewallType=" + etb.V);
				else if (firewallType.toLowerCase().equals("socks4"))
					builder.Q("FirewallType=" + etb.W);
				else if (firewallType.toLowerCase().equals("socks5"))
					builder.Q("FirewallType=" + etb.X);
			}

			builder.Q("FirewallHost=" + context.getInput(etb.z));
			builder.Q("FirewallPort=" + context.getInput(etb.A));
			if (!tk.r(context.getInput(etb.B))) {
				builder.Q("FirewallUser=" + context.getInput(etb.B));
				builder.Q("FirewallPassword=" + context.getInput(etb.C));
			}
		}
	}

	public void fireError(int errorCode, String message) {
		failed = true;
		this.errorCode = errorCode;
		errorMessage = message;
	}
	/**
	 * Writes CRLF, the timestamp, a tab, the verbosity, a tab, the status and CRLF; with verbosity
	 * 3 and status "x" the middle reads ts, tab, 3, tab, x. context is set whenever logFile is
	 * non-empty, because connect stores it first.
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

	public void fireTableRow(String table, byte row[]) {
	}

	public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status,
			boolean[] accept) {
	}

	public void fireSSLStatus(String certSubject) {
	}
}
