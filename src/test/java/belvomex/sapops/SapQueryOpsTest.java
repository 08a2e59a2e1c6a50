/*
 * Tests the SAP Query ops and sapExecuteABAP through Engine.run with logon inputs. companies()
 * runs ZCOMPANIES in the /SAPQUERY/FI user group and returns the company code of each row. range()
 * builds the five inputs of one selection, which the op reads as parallel lists. The tests cover
 * listing queries, describing their fields, selecting rows with ranges and variants, and splitting
 * ABAP list output into columns.
 */
package belvomex.sapops;

import static belvomex.Engine.concat;
import static belvomex.Engine.logon;
import static belvomex.Engine.run;
import static belvomex.Engine.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import belvomex.sap.RSBException;
import belvomex.sap.RSBItem;

import org.junit.jupiter.api.Test;

class SapQueryOpsTest
{
  /**
   * ZCOMPANIES and ZCITIES both belong to this user group.
   */
  private static final String GROUP = "usergroup=/SAPQUERY/FI";

  private static String[] companies(String... inputs) throws Exception
  {
    // The group and query name come before the caller's inputs, and logon() adds the connection
    // inputs.
    return values(run("sapExecuteQuery", logon(concat(new String[] {GROUP, "queryname=ZCOMPANIES"}, inputs))), "sap:T001_BUKRS");
  }

  private static String[] range(String index, String option, String low, String high)
  {
    // paramname is p followed by the index, so index 9 shows up as p9 in the error message.
    return new String[] {"paramindex=" + index, "paramrangeoption=" + option, "paramlowerlimit=" + low,
      "paramupperlimit=" + high, "paramname=p" + index};
  }

  @Test
  void listQueriesListsOneItemPerQueryAndVariantOfTheWorkArea() throws Exception
  {
    RSBItem[] items = run("sapListQueries", logon());
    // One item for each query and variant; ZCITIES has no variants, so its variant is empty.
    assertArrayEquals(new String[] {"ZCOMPANIES", "ZCOMPANIES", "ZCITIES"}, values(items, "sap:queryname"));
    assertArrayEquals(new String[] {"GERMANY", "ABROAD", ""}, values(items, "sap:variant"));
    assertEquals("/SAPQUERY/FI", items[2].getAttr("sap:usergroup"));
    // The query pattern uses '*' wildcards on both sides.
    assertArrayEquals(new String[] {"ZCITIES"}, values(run("sapListQueries", logon("query=*CIT*")), "sap:queryname"));
    // The local workspace holds a different set of queries from the global one.
    assertArrayEquals(new String[] {"ZSTOCKLIST"}, values(run("sapListQueries", logon("workspace=local")), "sap:queryname"));
  }

  @Test
  void getQueryInfoGivesTheFieldsAndMergesASelectionIntoItsOutputField() throws Exception
  {
    RSBItem[] items = run("sapGetQueryInfo", logon(GROUP, "query=ZCOMPANIES"));
    // Output fields keep their table-field names, while selection fields have generated SP$ names.
    assertArrayEquals(new String[] {"T001-BUKRS", "T001-BUTXT", "T001-ORT01", "T001-LAND1", "SP$00002", "SP$00003"},
      values(items, "sap:fieldname"));
    // BUKRS has input index 0 because a selection is merged into it; the two pure inputs take 1
    // and 2.
    assertArrayEquals(new String[] {"0", "", "", "", "1", "2"}, values(items, "sap:fieldinputindex"));
    assertArrayEquals(new String[] {"output", "output", "output", "output", "input", "input"}, values(items, "sap:fieldclass"));
    assertEquals("CITY City Characters 25", items[4].getAttr("sap:fieldapiname") + " " + items[4].getAttr("sap:fielddescription")
      + " " + items[4].getAttr("sap:fieldtype") + " " + items[4].getAttr("sap:fieldlength"));
    // The third field of ZSTOCKLIST is the packed quantity, with 3 decimals in 13 positions.
    RSBItem quantity = run("sapGetQueryInfo", logon("usergroup=ZSTOCK", "query=ZSTOCKLIST", "workspace=Local"))[2];
    assertEquals("PackedDecimal 3 13", quantity.getAttr("sap:fieldtype") + " " + quantity.getAttr("sap:fielddecimals")
      + " " + quantity.getAttr("sap:fieldlength"));
  }

  @Test
  void executeQuerySelectsTheRowsOfTheRanges() throws Exception
  {
    // Index 2 selects the country with EQ; index 0 takes the code range BT 2000 to 3000; index 1
    // matches cities with the CP pattern H*.
    assertArrayEquals(new String[] {"1000", "4000"}, companies(range("2", "EQ", "DE", "DE")));
    assertArrayEquals(new String[] {"2000", "3000"}, companies(range("0", "BT", "2000", "3000")));
    assertArrayEquals(new String[] {"4000"}, companies(range("1", "CP", "H*", "")));
    assertArrayEquals(new String[] {"1000"}, companies("limit=1"));
    RSBItem row = run("sapExecuteQuery", logon("usergroup=ZSTOCK", "queryname=ZSTOCKLIST", "workspace=Local",
      "paramindex=0", "paramrangeoption=EQ", "paramlowerlimit=VALVE-7", "paramupperlimit=VALVE-7", "paramname=m"))[0];
    // Through the query, the initial quantity comes back as 0.000 rather than being omitted.
    assertEquals("0000000003 VALVE-7 0.000", row.getAttr("sap:ZSTOCK_DOCNO") + " " + row.getAttr("sap:ZSTOCK_MATNR")
      + " " + row.getAttr("sap:ZSTOCK_MENGE"));
  }

  @Test
  void executeQueryTakesTheVariantsSelection() throws Exception
  {
    // The variant name is matched without regard to case and applies its stored selection.
    assertArrayEquals(new String[] {"2000", "3000"}, companies("variant=abroad"));
  }

  @Test
  void executeQueryGivesNoRowsAndNoErrorWhenNothingIsSelected() throws Exception
  {
    // A selection that matches nothing gives an empty result rather than an error.
    assertEquals(0, companies(range("1", "EQ", "Rome", "")).length);
  }

  @Test
  void executeQueryRefusesAnUnknownSelectionAndUnevenParameters() throws Exception
  {
    assertEquals("The specified parameter p9 is not recognized as a valid selection criteria.",
      assertThrows(RSBException.class, () -> companies(range("9", "EQ", "DE", "DE"))).getMessage());
    // The lists of names and upper limits are shorter than the index list, so the selection cannot
    // be read.
    assertEquals("An error occurred while reading the selection criteria.",
      assertThrows(RSBException.class, () -> companies("paramindex=2", "paramrangeoption=EQ", "paramlowerlimit=DE")).getMessage());
  }

  @Test
  void executeABAPSplitsTheListOutputIntoColumns() throws Exception
  {
    // The default column separator is a comma written on its own. The comma inside the literal
    // '1,5' does not split, and 'E ,F' splits into E and F with the space trimmed.
    RSBItem[] items = run("sapExecuteABAP", logon("abapcode=WRITE: / 'A', ',', 'B'.\nWRITE / '1,5'. WRITE ',' . WRITE 'C D'. WRITE / 'E ,F'."));
    assertEquals(3, items.length);
    assertEquals("A B", items[0].getAttr("sap:column", 0) + " " + items[0].getAttr("sap:column", 1));
    assertEquals("1,5|C D", items[1].getAttr("sap:column", 0) + "|" + items[1].getAttr("sap:column", 1));
    assertEquals("E|F", items[2].getAttr("sap:column", 0) + "|" + items[2].getAttr("sap:column", 1));
    // With x as the row separator, the line break no longer starts a new item, so column 1 holds B
    // and C joined by CRLF.
    items = run("sapExecuteABAP", logon("abapcode=WRITE: / 'A', ';', 'B', / 'C'.", "columnseparator=;", "rowseparator=x"));
    assertEquals(1, items.length);
    assertEquals("B\r\nC", items[0].getAttr("sap:column", 1));
  }

  @Test
  void executeABAPRefusesALongSeparatorAndReportsASyntaxError() throws Exception
  {
    // A two-character column separator is refused.
    assertEquals("Only single characters are supported as a column spearator at this time.", assertThrows(RSBException.class,
      () -> run("sapExecuteABAP", logon("abapcode=WRITE 'A'.", "columnseparator=;;"))).getMessage());
    // Statements are counted from 1, and the unsupported DATA statement is the second one.
    assertEquals("Syntax error in statement 2: \"DATA x TYPE i\" is not supported", assertThrows(RSBException.class,
      () -> run("sapExecuteABAP", logon("abapcode=WRITE 'A'. DATA x TYPE i."))).getMessage());
  }
}
