/*
 * Tests the sapado ops, which take connection strings built by Engine.connection with a per-test
 * Location directory where schema files named after the table with a .rsd suffix are written.
 * createSchemas writes schemas for the tables T001 and ZSTOCK and for the query ZCOMPANIES. The
 * tests that list, describe or query tables depend on these three schemas, so they call
 * createSchemas first. statement() runs SQL through sapadoExecuteStatement and appends extra
 * properties such as PageSize or InitialValueMode to the connection string. failure() captures an
 * op's RSBException message so that it can be compared exactly or by prefix.
 */
package belvomex.sapadoops;

import static belvomex.Engine.connection;
import static belvomex.Engine.engine;
import static belvomex.Engine.feed;
import static belvomex.Engine.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import belvomex.sap.RSBException;
import belvomex.sap.RSBItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SapadoOpsTest
{
  /**
   * Each test gets an empty Location, which the wildcard and variant test relies on when it
   * expects no files afterwards.
   */
  @TempDir
  File location;

  /**
   * connection() appends more directly after Password, so each extra property must start with a
   * semicolon.
   */
  private RSBItem[] statement(String more, String sql) throws Exception
  {
    return feed(connection(location, more), "sapadoExecuteStatement", "sql=" + sql);
  }

  private String schema(String table) throws Exception
  {
    // The schema path is Location plus the table name and .rsd, the same path that createSchema
    // reports as schemafile.
    return new String(Files.readAllBytes(new File(location, table + ".rsd").toPath()), StandardCharsets.UTF_8);
  }

  private void createSchemas() throws Exception
  {
    // getTablesAndGetTableColumnsListTheSchemas expects exactly these three names back, in sorted
    // order.
    feed(connection(location, ""), "sapadoCreateSchema", "Table=T001");
    feed(connection(location, ""), "sapadoCreateSchema", "Table=ZSTOCK");
    feed(connection(location, ""), "sapadoCreateQuerySchema", "Query=ZCOMPANIES", "UserGroup=/SAPQUERY/FI");
  }

  private static String failure(String connection, String op, String... inputs)
  {
    return assertThrows(RSBException.class, () -> feed(connection, op, inputs)).getMessage();
  }

  @Test
  void createSchemaWritesTheColumnsOfTheTable() throws Exception
  {
    RSBItem[] items = feed(connection(location, ""), "sapadoCreateSchema", "Table=ZSTOCK");
    // The result, schema path and column count are joined into one string, so a single comparison
    // checks all three; ZSTOCK has eight columns.
    assertEquals("success " + new File(location, "ZSTOCK.rsd") + " 8", items[0].getAttr("result") + " "
      + items[0].getAttr("schemafile") + " " + items[0].getAttr("columns"));
    String schema = schema("ZSTOCK");
    // DOCNO is a key field of type NUMC that maps to a string of size 10 and is read-only, with
    // the ABAP details kept as other: attributes.
    assertTrue(schema.contains("<attr name='DOCNO' xs:type='string' columnsize='10' key='true' description='Document Number' "
      + "readonly='true' other:datatype='NUMC' other:abaptype='N' other:leng='10' other:outputlen='10' other:initialvalue=''/>"), schema);
    // The QUAN field maps to a decimal with scale 3, and its initial value is written as 0.000.
    assertTrue(schema.contains("<attr name='MENGE' xs:type='decimal' columnsize='7' scale='3' description='Quantity' readonly='true' "
      + "other:datatype='QUAN' other:abaptype='P' other:leng='13' other:outputlen='17' other:initialvalue='0.000'/>"), schema);
    assertTrue(schema.contains("<attr name='BUDAT' xs:type='date' description='Posting Date' readonly='true' "
      + "other:datatype='DATS' other:abaptype='D' other:leng='8' other:outputlen='10' other:initialvalue='00000000'/>"), schema);
    // The schema body sets the table and calls sapadoRFCGetTable, which is how running the schema
    // reads the rows.
    assertTrue(schema.contains("<rsb:set attr='table' value='ZSTOCK'/>\n  <rsb:call op='sapadoRFCGetTable'>"), schema);
  }

  @Test
  void createSchemasNeedALocation() throws Exception
  {
    // Renaming the property removes Location but keeps every logon property.
    String connection = connection(location, "").replace("Location=", "Folder=");
    // The two ops word the message differently, so each is matched only by its prefix.
    assertTrue(failure(connection, "sapadoCreateSchema", "Table=T001").startsWith("Please set the Location connection string property."));
    assertTrue(failure(connection, "sapadoCreateQuerySchema", "Query=ZCITIES", "UserGroup=/SAPQUERY/FI")
      .startsWith("To define new schemas, please set the Location connection string property."));
  }

  @Test
  void createQuerySchemaWritesTheOutputsInputsAndVariants() throws Exception
  {
    // The chosen variant becomes the default of the variant list in the schema.
    RSBItem[] items = feed(connection(location, ""), "sapadoCreateQuerySchema", "Query=ZCOMPANIES", "UserGroup=/SAPQUERY/FI",
      "Variant=GERMANY");
    assertEquals(new File(location, "ZCOMPANIES.rsd").getPath(), items[0].getAttr("schemafile"));
    String schema = schema("ZCOMPANIES");
    // Output columns are named table_field and carry their position as other='0'. Inputs take
    // their API name, so CITY carries other='1'.
    assertTrue(schema.contains("<attr name='T001_BUKRS' xs:type='string' columnsize='4' other='0' description='Company Code' readonly='true'/>"), schema);
    assertTrue(schema.contains("<input name='CITY' xs:type='string' columnsize='25' other='1' description='City'/>"), schema);
    // Two value lists are expected: one offering Global and Local, and one listing the query's
    // variants with the requested one as default.
    assertTrue(schema.contains("values='Global,Local' default='Global'/>"), schema);
    assertTrue(schema.contains("values='GERMANY,ABROAD' default='GERMANY'/>"), schema);
    // Unlike the other attributes, the user group line is written with double quotes.
    assertTrue(schema.contains("<rsb:set attr=\"usergroup\" value=\"/SAPQUERY/FI\"/>"), schema);
  }

  @Test
  void createQuerySchemaRefusesAWildcardAndAVariantThatTheQueryLacks() throws Exception
  {
    String connection = connection(location, "");
    assertEquals("The query may not contain a '*' when creating a schema for the query!",
      failure(connection, "sapadoCreateQuerySchema", "Query=Z*", "UserGroup=/SAPQUERY/FI"));
    assertEquals("The specified variant is not available for this query. The available variants are: GERMANY, ABROAD.",
      failure(connection, "sapadoCreateQuerySchema", "Query=ZCOMPANIES", "UserGroup=/SAPQUERY/FI", "Variant=FRANCE"));
    assertEquals("A variant may not be specified for this query. There are no variants available for the query.",
      failure(connection, "sapadoCreateQuerySchema", "Query=ZCITIES", "UserGroup=/SAPQUERY/FI", "Variant=FRANCE"));
    // None of the three refused calls may leave a schema file behind.
    assertEquals(0, location.list().length);
  }

  @Test
  void getTablesAndGetTableColumnsListTheSchemas() throws Exception
  {
    createSchemas();
    String connection = connection(location, "");
    // Query schemas are listed together with table schemas, in alphabetical order.
    assertArrayEquals(new String[] {"T001", "ZCOMPANIES", "ZSTOCK"}, values(feed(connection, "sapadoGetTables"), "table_name"));
    RSBItem[] columns = feed(connection, "sapadoGetTableColumns", "query:table=ZSTOCK");
    // Columns come back in the table's field order, and MANDT is expected to be a key.
    assertArrayEquals(new String[] {"MANDT", "DOCNO", "MATNR", "BUDAT", "CPUTM", "MENGE", "COUNTER", "SPRAS"}, values(columns, "column_name"));
    assertArrayEquals(new String[] {"string", "string", "string", "date", "time", "decimal", "integer", "string"}, values(columns, "datatype"));
    assertEquals("true", columns[0].getAttr("key"));
    // listpseudocolumns adds one more item to the eight real columns.
    assertEquals(9, feed(connection, "sapadoGetTableColumns", "query:table=ZSTOCK", "listpseudocolumns=TRUE").length);
  }

  @Test
  void executeStatementReturnsTypedRows() throws Exception
  {
    createSchemas();
    // With LangCodeFormat=ISO 639, the language key comes back as a two-letter code; without it,
    // the same row gives D instead of DE.
    RSBItem[] rows = statement(";LangCodeFormat=ISO 639", "SELECT * FROM ZSTOCK");
    assertEquals(3, rows.length);
    // The date and time are formatted as yyyy-MM-dd and HH:mm:ss, and the quantity keeps its three
    // decimals.
    assertEquals("2024-01-15 08:30:00 125.500 3 EN", rows[0].getAttr("BUDAT") + " " + rows[0].getAttr("CPUTM") + " "
      + rows[0].getAttr("MENGE") + " " + rows[0].getAttr("COUNTER") + " " + rows[0].getAttr("SPRAS"));
    assertEquals("-125.500 -1 DE", rows[1].getAttr("MENGE") + " " + rows[1].getAttr("COUNTER") + " " + rows[1].getAttr("SPRAS"));
    // Row 3 holds only initial values, which come back as null by default.
    assertEquals("0000000003 VALVE-7 null null null", rows[2].getAttr("DOCNO") + " " + rows[2].getAttr("MATNR") + " "
      + rows[2].getAttr("BUDAT") + " " + rows[2].getAttr("MENGE") + " " + rows[2].getAttr("COUNTER"));
    assertEquals("D", statement("", "SELECT SPRAS FROM ZSTOCK WHERE DOCNO = '0000000002'")[0].getAttr("SPRAS"));

    // InitialValueMode=Keep returns those initial values as 0.000, 0 and an empty SPRAS.
    RSBItem row = statement(";InitialValueMode=Keep", "SELECT DOCNO, MENGE, COUNTER, SPRAS FROM ZSTOCK WHERE DOCNO = '0000000003'")[0];
    assertEquals("0.000 0 ", row.getAttr("MENGE") + " " + row.getAttr("COUNTER") + " " + row.getAttr("SPRAS"));
  }

  @Test
  void executeStatementPagesAndLimitsTheRows() throws Exception
  {
    createSchemas();
    // With page size 3, the four rows still arrive in full; the third row's rows@next of 3 marks
    // where the second page starts.
    RSBItem[] rows = statement(";PageSize=3", "SELECT BUKRS FROM T001");
    assertArrayEquals(new String[] {"1000", "2000", "3000", "4000"}, values(rows, "BUKRS"));
    assertEquals("3", rows[2].getAttr("rows@next"));
    // OFFSET 1 skips 1000, and LIMIT 2 stops after 3000.
    assertArrayEquals(new String[] {"2000", "3000"}, values(statement("", "SELECT BUKRS FROM T001 LIMIT 2 OFFSET 1"), "BUKRS"));
    // With one row per page, the WHERE filter still finds both DE rows across pages.
    assertArrayEquals(new String[] {"1000", "4000"}, values(statement(";PageSize=1", "SELECT BUKRS FROM T001 WHERE LAND1 = 'DE'"), "BUKRS"));
    // With no limit, the later pages reuse the first page's call until a page comes back short.
    File log = new File(location, "pages.log");
    // The four rows with page size 2 take two full pages and one empty one; Verbosity=2 writes the
    // trace to the log file.
    assertEquals(4, statement(";MaxRows=0;PageSize=2;Verbosity=2;Logfile=" + log, "SELECT BUKRS FROM T001").length);
    String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    // split gives one more piece than there are occurrences while the log goes on after the last
    // one, so this checks that the interface was loaded once.
    assertEquals(1, text.split("Loading the interface").length - 1, text);
  }

  @Test
  void executeStatementCountsRowsWithEitherReadFunction() throws Exception
  {
    createSchemas();
    // COUNT(*) is returned in a count attribute, and both read functions give 2 for the DE rows.
    assertArrayEquals(new String[] {"2"}, values(statement("", "SELECT COUNT(*) FROM T001 WHERE LAND1 = 'DE'"), "count"));
    assertArrayEquals(new String[] {"2"}, values(statement(";ReadTableFunction=Z_CUSTOM_READ_TABLE",
      "SELECT COUNT(*) FROM T001 WHERE LAND1 = 'DE'"), "count"));
  }

  @Test
  void executeStatementRefusesRowsOver512BytesWithRfcReadTable() throws Exception
  {
    // The test needs only the ZWIDE schema, so it does not call createSchemas.
    feed(connection(location, ""), "sapadoCreateSchema", "Table=ZWIDE");
    // The default read function refuses ZWIDE's 607-byte rows, while Z_CUSTOM_READ_TABLE returns
    // them, including the later column NOTE2.
    assertTrue(assertThrows(RSBException.class, () -> statement("", "SELECT * FROM ZWIDE")).getMessage()
      .startsWith("You have selected to return 607 bytes worth of data per row."));
    assertEquals("Second", statement(";ReadTableFunction=Z_CUSTOM_READ_TABLE", "SELECT * FROM ZWIDE")[0].getAttr("NOTE2"));
  }

  @Test
  void executeStatementRunsTheQueryOfAQuerySchema() throws Exception
  {
    createSchemas();
    // A WHERE on COUNTRY against a query schema acts as the query's selection and selects 1000 and
    // 4000.
    assertArrayEquals(new String[] {"1000", "4000"}, values(statement("", "SELECT * FROM ZCOMPANIES WHERE COUNTRY = 'DE'"), "T001_BUKRS"));
    // Variant is treated as a pseudo column, and LIKE takes the '*' pattern, which leaves one row
    // abroad whose city starts with P.
    RSBItem[] rows = statement("", "SELECT * FROM ZCOMPANIES WHERE Variant = 'ABROAD' AND CITY LIKE 'P*'");
    assertEquals(1, rows.length);
    assertEquals("2000 Belvomex France Paris FR", rows[0].getAttr("T001_BUKRS") + " " + rows[0].getAttr("T001_BUTXT") + " "
      + rows[0].getAttr("T001_ORT01") + " " + rows[0].getAttr("T001_LAND1"));
    // Row attributes are renamed without the sap: prefix that the underlying query op uses.
    assertNull(rows[0].getAttr("sap:T001_BUKRS"));
  }

  @Test
  void getDataRunsTheSchemaOfATable() throws Exception
  {
    createSchemas();
    // sapadoGetData runs the stored schema, so T001's cities come back in table order.
    RSBItem[] rows = feed(connection(location, ""), "sapadoGetData", "table=T001");
    assertArrayEquals(new String[] {"Berlin", "Paris", "New York", "Hamburg"}, values(rows, "ORT01"));
    assertArrayEquals(new String[] {"DE", "FR", "US", "DE"}, values(feed(connection(location, ""), "sapadoGetData", "table=ZCOMPANIES"), "T001_LAND1"));
  }

  @Test
  void executeABAPAndExecuteOperationRelayTheRowsOfTheSapOps() throws Exception
  {
    // Two WRITE rows give two items, and the comma written between A and B splits the first row
    // into two columns.
    RSBItem[] rows = feed(connection(location, ""), "sapadoExecuteABAP", "abapcode=WRITE: / 'A', ',', 'B', / 'C'.");
    assertEquals(2, rows.length);
    assertEquals("A B C", rows[0].getAttr("sap:column", 0) + " " + rows[0].getAttr("sap:column", 1) + " " + rows[1].getAttr("sap:column"));
    // operationname forwards the remaining inputs to the named sap op and relays its rows
    // unchanged.
    rows = feed(connection(location, ""), "sapadoExecuteOperation", "operationname=sapFunctionSearch", "filter=DDIF*");
    assertArrayEquals(new String[] {"DDIF_FIELDINFO_GET"}, values(rows, "sap:name"));
  }

  @Test
  void setupConnectionPassesTheDestinationHostAsTheDestination() throws Exception
  {
    RSBItem item = new RSBItem();
    // DestinationHost is passed on as destination, and client, verbosity and logfile are copied
    // into the item as they are.
    Connection.setupConnection(engine("DestinationHost=NPL_800;Client=800;Verbosity=3;Logfile=sap.log"), item);
    assertEquals("NPL_800 800 3 sap.log", item.getAttr("destination") + " " + item.getAttr("client") + " "
      + item.getAttr("verbosity") + " " + item.getAttr("logfile"));
  }
}
