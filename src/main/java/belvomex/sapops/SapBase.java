/*
 * Holds constants shared by the SAP operation classes: the connection type codes that connect
 * passes to its connection object, markup strings declaring the inputs those classes read, and a
 * lookup from numeric column type codes to display names. SapABAPCodeBase and SapClientBase both
 * extend it, so their connect methods use the CONNECTION_ values without qualification.
 */
package belvomex.sapops;

import XcoreXsapX10X5296.etb;

/**
 * Common constants and input descriptions for the SAP operations.
 */
public class SapBase {

	/**
	 * The codes 0 to 4 line up with the connectiontype names Netweaver, Classic, Classic_Unicode,
	 * Soap and Jco that connect accepts; code 3 is also forced whenever an rfcurl input is given.
	 */
	public static final int CONNECTION_NETWEAVER = 0;
	public static final int CONNECTION_CLASSIC = 1;
	public static final int CONNECTION_CLASSIC_UNICODE = 2;
	public static final int CONNECTION_SOAP = 3;
	public static final int CONNECTION_JCO = 4;

	/**
	 * Namespace declaration with the sap prefix, in the same markup as the input strings below.
	 */
	public static String NAMESPACE_XML = "<ns prefix='sap' name='http://www.vendor.example/ns?SapOps/v1/'/>";

	/**
	 * Each input element carries a name, a description and mostly a source; client, user and
	 * password are marked required, and systemnumber defaults to 0. The etb.s and etb.q strings
	 * are spliced in before the verbosity element, so the full text also depends on their values.
	 */
	public static String CONNECTION_INPUTS = "<input name='client' desc='The client authenticating to the SAP system.' required='true' source='sap_client'/>"
			+ "<input name='host' desc='Host name of the target system. Either the host or rfcurl must be specified.' source='sap_host'/>"
			+ "<input name='rfcurl' desc='The url of the rfc when using the SOAP interface to connect with SAP. Either the host or rfcurl must be specified.' source='sap_rfcurl'/>"
			+ "<input name='user' desc='The user that is authenticating to the SAP system.' required='true' source='sap_user'/>"
			+ "<input name='password' desc='The password used to authenticate to the SAP system.' required='true' source='sap_password'/>"
			+ "<input name='destination' desc='Reference to an existing destination that is specified in a local saprfc.' source='sap_destination'/>"
			+ "<input name='systemnumber' desc='The number by which the target system is defined.' default='0' source='sap_systemnumber'/>"
			+ "<input name='gatewayhost' desc='The gateway host you wish to connect to.' source='sap_gatewayhost'/>"
			+ "<input name='gatewayservice' desc='The gateway service you wish to connect to.' source='sap_gatewayservice'/>"
			+ "<input name='systemid' desc='The System Id is a string with a maximum of three characters. It is used in connections to SAP systems with load balancing.' source='sap_systemid'/>"
			+ "<input name='messageserver' desc='The message server is used instead of the host in an SAP system that uses load balancing. The load is balanced between several application servers and clients only need to know the name of the message server to connect.' source='sap_messageserver'/>"
			+ "<input name='sncmode' desc='A boolean describing if you would like to use SNC in the connection.' source='sap_sncmode'/>"
			+ "<input name='sncname' desc='An optional SNC parameter specifying the name of your SNC connection.' source='sap_sncname'/>"
			+ "<input name='sncqop' desc='The quality of protection. This is an integer input that will be -1 if unspecified. 1 = Authentication Only, 2 = Integrity Protection, 3 = Privacy Protection, 8 = Use the value from snc/data_protection/use on the application server, 9 = Use the value from snc/data_protection/max on the application server.' source='sap_sncqop'/>"
			+ "<input name='sncpartnername' desc='A required SNC parameter. This is the SNC name of the communication partner. It can be found in the application server SNC name in the profile parameter snc/identity/as.' source='sap_sncpartnername'/>"
			+ "<input name='snclibpath' desc='An optional SNC input. It specifies the path and file name of the external library. For instance, C:\\SAPNW_AS_Java\\SAPCryptolib\\sapcrypto.dll.' source='sap_snclibpath'/>"
			+ "<input name='group' desc='The logon group, often used when authenticating to a load balancing SAP system.' source='sap_group'/>"
			+ "<input name='connectiontype' desc='The type of connection being used. Enter Netweaver, Classic, Classic_Unicode, Soap, or Jco.'/>"
			+ etb.s + etb.q + "<input name='verbosity'"
			+ "      desc='An integer describing the level of logging detail to use.'/>";

	/**
	 * Declares the firewall inputs, with type values TUNNEL, SOCKS4 and SOCKS5 and TUNNEL as
	 * default; checkFirewall in the subclasses reads its inputs through etb names rather than
	 * through this string.
	 */
	public static String FIREWALL_INPUTS = "<input name='firewall_server'   desc='IP Address or host name of the firewall. This property only work for the RFC url.' source='firewall_host' />"
			+ "<input name='firewall_port'     desc='Port number of the firewall. This property only work for the RFC url.' source='firewall_port' />"
			+ "<input name='firewall_user'     desc='User ID used to authenticate with the firewall. This property only work for the RFC url.' source='firewall_user' />"
			+ "<input name='firewall_password' desc='Password used to authenticate with the firewall. This property only work for the RFC url.' source='firewall_password' />"
			+ "<input name='firewall_type'     desc='The type of the firewall. This property only work for the RFC url.'"
			+ " values='TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='TUNNEL'/>";

	/**
	 * Declares the proxy inputs; proxy_authscheme lists BASIC, DIGEST, PROPRIETARY, NONE and NTLM,
	 * the same five names checkProxy matches case-insensitively.
	 */
	public static String PROXY_INPUTS = "<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request. This property only work for the RFC url.' source='proxy_server' />"
			+ "<input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java. This property only work for the RFC url.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' />"
			+ "<input name='proxy_port'        desc='Port number of the proxy server. This property only work for the RFC url.' source='proxy_port' />"
			+ "<input name='proxy_user'        desc='User ID used to authenticate with the proxy server. This property only work for the RFC url.' source='proxy_user' />"
			+ "<input name='proxy_password'    desc='Password used to authenticate with the proxy server. This property only work for the RFC url.' source='proxy_password' />"
			+ "<input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme. This property only work for the RFC url.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' />"
			+ "<input name='proxy_authtoken'   desc='The proxy authentication token. This property only work for the RFC url.' />";

	/**
	 * Maps a column type code to its display name.
	 */
	public String getStringColumnType(int col) {
		// Starts empty, but every branch below assigns it, so the result is never empty. Codes 0
		// to 10 map in order from Characters to Byte; beyond that only 14, 17, 23, 24, 28, 29 and
		// 30 have names. For example, 23 yields "DecF16" while 12 and 25 fall into the gaps and
		// yield "Unknown".
		String retval = "";
		if (col == 0) {
			retval = "Characters";
		}
		else if (col == 1) {
			retval = "Date";
		}
		else if (col == 2) {
			retval = "PackedDecimal";
		}
		else if (col == 3) {
			retval = "Time";
		}
		else if (col == 4) {
			retval = "Binary";
		}
		else if (col == 5) {
			retval = "Table";
		}
		else if (col == 6) {
			retval = "Number";
		}
		else if (col == 7) {
			retval = "Double";
		}
		else if (col == 8) {
			retval = "Integer";
		}
		else if (col == 9) {
			retval = "Short";
		}
		else if (col == 10) {
			retval = "Byte";
		}
		else if (col == 14) {
			retval = "Null";
		}
		else if (col == 17) {
			retval = "Structure";
		}
		else if (col == 23) {
			retval = "DecF16";
		}
		else if (col == 24) {
			retval = "DecF34";
		}
		else if (col == 28) {
			retval = "XMLData";
		}
		else if (col == 29) {
			retval = "String";
		}
		else if (col == 30) {
			retval = "XString";
		} else {
			// The fallback also covers negative codes and anything above 30.
			retval = "Unknown";
		}
		return retval;
	}
}
