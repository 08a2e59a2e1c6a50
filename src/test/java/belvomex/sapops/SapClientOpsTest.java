/*
 * Tests the SAP client ops for logging on, calling functions, describing functions, reading
 * tables, counting rows and logging. The ops run through Engine.run with inputs from Engine.logon,
 * which supplies the host, system number, client, user and password unless an input of the same
 * name overrides one. client() logs on through an RFC URL instead of a host; its errors carry
 * prefixes such as ERROR[1] or ERROR [500], so several tests compare both forms. failure() returns
 * a thrown RSBException message. parse() checks that an op's info() text is well-formed XML.
 */
package belvomex.sapops;

import static belvomex.Engine.concat;
import static belvomex.Engine.engine;
import static belvomex.Engine.item;
import static belvomex.Engine.logon;
import static belvomex.Engine.run;
import static belvomex.Engine.url;
import static belvomex.Engine.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import belvomex.sap.RSBException;
import belvomex.sap.RSBItem;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class SapClientOpsTest
{
  /**
   * On a wrong password the system returns this text; through an RFC URL it arrives prefixed with
   * ERROR[1].
   */
  private static final String LOGON_FAILED = "Name or password is incorrect (repeat logon)";
  /**
   * 80 x's plus two quotes make an 82-character word, longer than the 72 characters allowed for a
   * condition.
   */
  private static final String LONG_WORD = "'" + "x".repeat(80) + "'";

  @TempDir
  File dir;

  private static String failure(String op, String... inputs)
  {
    return assertThrows(RSBException.class, () -> run(op, inputs)).getMessage();
  }

  /**
   * Logon inputs with an RFC URL instead of the host.
   */
  private static String[] client(String password, String more) throws Exception
  {
    // more is a single extra input, placed after the logon inputs.
    return new String[] {"rfcurl=" + url(), "client=800", "user=DEVELOPER", "password=" + password, more};
  }

  /**
   * Parses an op's info() as XML, which fails on markup that is not well-formed.
   */
  private static void parse(String info) throws Exception
  {
    // The parsed document is discarded, because only an exception matters.
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(info)));
  }

  @Test
  void testSapConnectionLogsOnOrReportsTheSystemsMessage() throws Exception
  {
    // A successful logon returns no items.
    assertEquals(0, run("sapTestSapConnection", logon()).length);
    assertEquals(LOGON_FAILED, failure("sapTestSapConnection", logon("password=wrong")));
    assertEquals("ERROR[1]" + LOGON_FAILED, failure("sapTestSapConnection", client("wrong", "language=E")));
  }

  @Test
  void connectNeedsAnEndpointAndAKnownConnectionType() throws Exception
  {
    // Without any of the three endpoints, the op refuses before connecting.
    assertEquals("The \"host\", \"messageserver\", or the \"rfcurl\" must be specified.",
      failure("sapTestSapConnection", "client=800", "user=DEVELOPER", "password=Secret1"));
    assertEquals("Could not understand connection type \"Fax\". Please enter either Netweaver, Classic, Classic_Unicode, Soap, or Jco as the connection type.",
      failure("sapTestSapConnection", logon("connectiontype=Fax")));
    // Connection types are matched without regard to case.
    assertEquals(0, run("sapTestSapConnection", logon("connectiontype=classic_unicode")).length);
  }

  @Test
  void connectTakesTheRfcUrlThenTheHostThenTheMessageServer() throws Exception
  {
    // The rfcurl takes precedence, so an unresolvable host is never used.
    assertEquals(0, run("sapTestSapConnection", client("Secret1", "host=unknown.invalid")).length);
    // The host comes before the message server, so the bad message server is ignored.
    assertEquals(0, run("sapTestSapConnection", logon("messageserver=unknown.invalid")).length);
    // An empty host counts as absent, and the logon goes through the message server.
    assertEquals(0, run("sapTestSapConnection", logon("host=", "messageserver=127.0.0.1")).length);
  }

  @Test
  void connectPassesTheFirewallProxyAndSncSettings() throws Exception
  {
    // The op object is kept so that the connection it set up can be inspected after the call.
    TestSapConnection op = new TestSapConnection();
    engine(null).call(op, item(logon("firewall_server=fw.example", "firewall_port=1080", "firewall_user=fu",
      "firewall_password=fp", "proxy_server=proxy.example", "proxy_port=8080", "proxy_password=alone",
      "proxy_authscheme=Ntlm", "sncmode=true", "sncname=p:CN=me", "config=Timeout=30")), null);
    // With only a firewall server given, FirewallType is expected to be 1.
    assertEquals("1", op.connection.V("FirewallType"));
    assertEquals("fw.example", op.connection.V("FirewallHost"));
    assertEquals("fp", op.connection.V("FirewallPassword"));
    // An authentication scheme of Ntlm is expected to map to 4.
    assertEquals("4", op.connection.V("ProxyAuthScheme"));
    assertEquals("8080", op.connection.V("ProxyPort"));
    // The proxy password is dropped when no proxy user is given.
    assertNull(op.connection.V("ProxyPassword"));
    assertEquals("true", op.connection.V("SncMode"));
    assertEquals("p:CN=me", op.connection.V("SncName"));
    // item() splits at the first '=', so config carries Timeout=30, and that becomes the Timeout
    // setting.
    assertEquals("30", op.connection.V("Timeout"));

    op = new TestSapConnection();
    engine(null).call(op, item(logon("firewall_server=fw.example", "firewall_type=socks5", "proxy_auto=true",
      "proxy_server=proxy.example", "sncmode=false", "sncname=p:CN=me")), null);
    // firewall_type=socks5 is expected to map to 3.
    assertEquals("3", op.connection.V("FirewallType"));
    assertNull(op.connection.V("FirewallUser"));
    // proxy_auto=true leaves ProxyServer unset even though a server is given.
    assertNull(op.connection.V("ProxyServer"));
    // With sncmode=false, the SNC name is not passed on.
    assertNull(op.connection.V("SncName"));
  }

  @Test
  void functionCallFillsTheInputTablesAndFiltersTheOutputTables() throws Exception
  {
    // Input tables are given as four repeated inputs read in parallel: name, column, value and
    // row. The lowercase options and text are still matched to OPTIONS, and FIELDS gets rows 0 and
    // 1.
    String[] inputs = logon("function=RFC_READ_TABLE", "param:query_table=T001",
      "inputtablename=options", "inputtablecolumn=text", "inputtablevalue=LAND1 = 'DE'", "inputtablerow=0",
      "inputtablename=FIELDS", "inputtablecolumn=FIELDNAME", "inputtablevalue=BUKRS", "inputtablerow=0",
      "inputtablename=FIELDS", "inputtablecolumn=FIELDNAME", "inputtablevalue=ORT01", "inputtablerow=1");
    RSBItem[] items = run("sapFunctionCall", inputs);
    // The filled input tables are returned along with the DATA rows.
    assertArrayEquals(new String[] {"OPTIONS", "FIELDS", "FIELDS", "DATA", "DATA"}, values(items, "sap:table"));
    // The second FIELDS row holds ORT01 with offset 000004, because BUKRS takes the first 4
    // characters.
    assertEquals("ORT01", items[2].getAttr("sap:value", 0));
    assertEquals("000004", items[2].getAttr("sap:value", 1));

    // filter=DATA keeps only the rows of that table and numbers them from 0.
    items = run("sapFunctionCall", concat(inputs, "filter=DATA"));
    assertArrayEquals(new String[] {"1000Berlin", "4000Hamburg"}, values(items, "sap:value"));
    assertArrayEquals(new String[] {"0", "1"}, values(items, "sap:row"));
    assertEquals("WA", items[0].getAttr("sap:name"));
    parse(new FunctionCall().info());
  }

  @Test
  void functionCallNeedsAsManyValuesForEachInputTableList() throws Exception
  {
    // Names and columns are given but no values or rows, so the counts differ.
    assertEquals("An equal number of input values for the tablenames, tablecolumns, tablevalues, and tablerows must be specified!",
      failure("sapFunctionCall", logon("function=RFC_READ_TABLE", "inputtablename=OPTIONS", "inputtablecolumn=TEXT")));
  }

  @Test
  void functionInfoListsParametersAndTableColumns() throws Exception
  {
    // Parameters come first, the 8 scalars ending with TABLE_ROWS, then one item per table column.
    RSBItem[] items = run("sapFunctionInfo", logon("function=Z_CUSTOM_READ_TABLE"));
    String[] kinds = values(items, "sap:paramType");
    String[] names = values(items, "sap:paramName");
    assertEquals("QUERY_TABLE REQUEST", names[0] + " " + kinds[0]);
    assertEquals("OPTIONS REQUEST", names[5] + " " + kinds[5]);
    assertEquals("TABLE_ROWS RESPONSE", names[7] + " " + kinds[7]);
    // The OPTIONS column TEXT is 72 characters long, the same limit getTable enforces on
    // conditions.
    assertEquals("TEXT REQUESTCOLUMN OPTIONS Characters 72", names[8] + " " + kinds[8] + " "
      + items[8].getAttr("sap:tableName") + " " + items[8].getAttr("sap:coltype") + " " + items[8].getAttr("sap:collength"));
    assertEquals("WA RESPONSECOLUMN DATA", names[items.length - 1] + " " + kinds[items.length - 1] + " "
      + items[items.length - 1].getAttr("sap:tableName"));
  }

  @Test
  void functionSearchListsTheMatchingFunctions() throws Exception
  {
    RSBItem[] items = run("sapFunctionSearch", logon());
    // With no filter, both functions are listed with their groups.
    assertArrayEquals(new String[] {"RFC_READ_TABLE", "RFC_FUNCTION_SEARCH"}, values(items, "sap:name"));
    assertArrayEquals(new String[] {"SDTX", "RFC1"}, values(items, "sap:group"));
    assertEquals("Test the RFC connection", run("sapFunctionSearch", logon("filter=STFC*"))[0].getAttr("sap:STEXT"));
  }

  @Test
  void getTableReturnsTheSelectedRowsWithTheirLayout() throws Exception
  {
    // rawdata joins fixed-width fields: BUKRS at offset 0 with length 4, and ORT01 at offset 4
    // with length 25.
    RSBItem[] items = run("sapGetTable", logon("table=T001", "cols=BUKRS, ORT01", "query=LAND1 = 'DE'"));
    assertArrayEquals(new String[] {"1000Berlin", "4000Hamburg"}, values(items, "sap:rawdata"));
    assertEquals("BUKRS,ORT01 0,4 4,25", items[0].getAttr("sap:colnames") + " " + items[0].getAttr("sap:coloffsets")
      + " " + items[0].getAttr("sap:collengths"));

    // rowindex is zero-based, so 1 skips 1000, and rowcount 2 stops after 3000.
    items = run("sapGetTable", logon("table=T001", "cols=BUKRS", "rowindex=1", "rowcount=2"));
    assertArrayEquals(new String[] {"2000", "3000"}, values(items, "sap:rawdata"));

    // nodata returns one item with empty rawdata that still describes every column.
    items = run("sapGetTable", logon("table=T001", "nodata=true"));
    assertEquals(1, items.length);
    assertEquals("", items[0].getAttr("sap:rawdata"));
    assertEquals("MANDT,BUKRS,BUTXT,ORT01,LAND1,SPRAS", items[0].getAttr("sap:colnames"));
    parse(new GetTable().info());
  }

  @Test
  void getTableReusesTheCachedCallUntilCloseConnection() throws Exception
  {
    // nanoTime makes the guid unique, so no call cached by another test can be reused.
    String guid = "connectionguid=guid-" + System.nanoTime();
    assertEquals("1000", run("sapGetTable", logon("table=T001", "cols=BUKRS", "rowcount=1", guid))[0].getAttr("sap:rawdata"));
    // The cached call still reads T001's BUKRS: the new table is ignored, and rowindex 1 gives
    // 2000.
    assertEquals("2000", run("sapGetTable", logon("table=ZSTOCK", "rowindex=1", guid))[0].getAttr("sap:rawdata"));
    // Closing with an extra unknown guid returns nothing and throws no error.
    assertEquals(0, run("sapCloseConnection", logon(guid, "connectionguid=unknown")).length);
    // After the close, a fresh call reads ZSTOCK's 3 rows.
    assertEquals(3, run("sapGetTable", logon("table=ZSTOCK", guid)).length);
  }

  @Test
  void getTableRefusesAConditionWordOverTheOptionsLength() throws Exception
  {
    String query = "query=BUTXT = " + LONG_WORD + " AND LAND1 = 'DE'";
    // The entered length of 83 counts the 82-character word plus the space that follows it in the
    // condition.
    assertTrue(failure("sapGetTable", logon("table=T001", query)).contains("exceeds the maximum length of 72"));
    assertEquals("ERROR [500] Failed on condition \"" + LONG_WORD + " \". The entered condition exceeds the maximum length allowed by SAP. "
      + "Please enter a shorter condition. The allowed length is: 72, the entered length is: 83.",
      failure("sapGetTable", client("Secret1", "table=T001"), query));
  }

  private static String failure(String op, String[] inputs, String more)
  {
    // Appends one input to a prepared logon before calling the varargs failure().
    return failure(op, concat(inputs, more));
  }

  @Test
  void getTableAsksForFewerColumnsWhenTheRowIsTooWide() throws Exception
  {
    // ZWIDE's rows are too wide for the read buffer, and the message advises selecting fewer
    // columns.
    String message = failure("sapGetTable", logon("table=ZWIDE"));
    assertTrue(message.startsWith("DATA_BUFFER_EXCEEDED"));
    assertTrue(message.endsWith("Please select fewer columns and try again."));
  }

  @Test
  void getRowCountCountsTheMatchingRowsWithTheCustomReadFunction() throws Exception
  {
    // The custom read function counts all 4 rows, or 2 with the LAND1 condition.
    assertEquals("4", run("sapGetRowCount", logon("table=T001", "readtablefunction=Z_CUSTOM_READ_TABLE"))[0].getAttr("sap:count"));
    assertEquals("2", run("sapGetRowCount", logon("table=T001", "readtablefunction=Z_CUSTOM_READ_TABLE",
      "query=LAND1 = 'DE'"))[0].getAttr("sap:count"));
    // Without the custom function, no row count can be obtained and the op throws.
    assertEquals("Unable to find the row count! Please make sure the custom RFC_READ_TABLE has been added correctly.",
      failure("sapGetRowCount", logon("table=T001")));
  }

  @Test
  void statusLinesGoToTheLogFileFromVerbosity2() throws Exception
  {
    File log = new File(dir, "sap.log");
    run("sapFunctionSearch", logon("logfile=" + log, "verbosity=1"));
    // At verbosity 1 nothing is logged, so the file is not even created.
    assertFalse(log.exists());
    run("sapFunctionSearch", logon("logfile=" + log, "verbosity=2"));
    String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    // Each line starts with CRLF, then a timestamp, a tab, level 2, a tab and the message; the
    // port 33dd matches 3300 plus Engine's system number from 60 to 99.
    assertTrue(text.matches("(?s)\r\n\\d{4}-\\d\\d-\\d\\dT[^\t]*\t2\tConnecting to 127\\.0\\.0\\.1:33\\d\\d\r\n.*\tCalling RFC_FUNCTION_SEARCH\r\n.*\tDisconnected\r\n"), text);
  }
}
