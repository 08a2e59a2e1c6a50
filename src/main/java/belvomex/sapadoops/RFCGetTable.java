/*
 * Reads rows of one SAP table through RFC calls and pushes each row as an output item. exec
 * gathers connection settings and the query's paging, limit and column selection, and loads the
 * table's column metadata from the sapadoGetTableColumns feed. It then calls sapGetTable, or
 * sapGetRowCount for counts, with this object as callback. fireItem runs once per returned row: it
 * cuts the fixed-width sap:rawdata string into columns, converts values by data type and sets a
 * rows@next marker when a page is full. The instance fields carry state from exec into fireItem,
 * so exec must set them before any row arrives.
 */
package belvomex.sapadoops;

import XcoreXsapX10X5296.CoreUtils;
import XcoreXsapX10X5296.DateTimeValue;
import XcoreXsapX10X5296.QueryException;

import java.util.Hashtable;
import java.util.Vector;

import belvomex.sap.RSBCallback;
import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBItem;
import belvomex.sap.RSBLanguageService;
import belvomex.sap.RSBOperation;
import belvomex.sap.RSBUtils;

public class RFCGetTable extends Core implements RSBCallback, RSBOperation {
    /**
     * Static map shared by every instance, from a query's _hashcode to its connection's _hashcode;
     * an entry is added before the first page is fetched and removed once the connection is
     * closed.
     */
    private static Hashtable connectionGuids = new Hashtable();
    private RSBContext context;
    /**
     * Lower-cased initialvaluemode. When it is empty or "null", fireItem leaves out columns whose
     * value equals their initial value, and also leaves out empty values.
     */
    private String initialValueMode = "";
    private String langCodeFormat = "SAP";
    /**
     * A value of -1 means no limit; every limit check tests rowLimit > 0 first.
     */
    private int rowLimit = 1000;
    /**
     * Index of the first row requested by this call. It starts at the query Offset, or at the
     * rows@next input when one is given.
     */
    private int rowIndex = 0;
    private int offset = 0;
    private int pageSize = 100000;
    /**
     * Starts at 1 and is incremented after each row, so while the n-th row is handled it equals n;
     * compared with pageSize to detect a full page.
     */
    private int fetchedRows = 1;
    /**
     * True only for SAPCount queries when the read-table function is not RFC_READ_TABLE.
     */
    private boolean countOnly = false;
    private RSBItem[] columnItems = null;

    /**
     * ColumnInfo entries in metadata order; fireItem reorders them once to match the column order
     * of the response.
     */
    private Vector columns = new Vector();
    RSBItem connectionItem = null;

    /**
     * Returns the operation description as an rsb:info XML fragment.
     */
    public String info() {
        StringBuffer buf = new StringBuffer();
        buf
                .append("<rsb:info                     desc='Reads rows using RFC GetTables.'>");
        buf
                .append("<input name='table'           desc='The name of the table.' />");
        buf
                .append("<input name='*'               desc='Inputs may vary for various operations.' />");
        buf
                .append("<output name='id'             desc='Id of the returned row.' />");
        buf
                .append("<output name='*'              desc='Rows may be returned with many values.' />");
        buf.append("</rsb:info>");
        return buf.toString();
    }

    /**
     * Computes paging, builds the column list and calls the SAP operations; rows come back through
     * fireItem while context.call runs.
     */
    public void exec(RSBContext context) throws RSBException {
        this.context = context;

        RSBItem connectionInfo = context.createItem();
        // The inputs are copied into connectionInfo so they are passed on to the sapGetTable,
        // sapGetRowCount and sapCloseConnection calls.
        CoreUtils.copyAttrs(context.getInputItem(), connectionInfo, false);
        Connection.setupConnection(context, connectionInfo);
        connectionInfo.setAttr("domain", context.getInput("table"));

        RSBLanguageService ls = (RSBLanguageService) context
                .getService("language.service");
        RSBItem query = ls.getItem("_query");

        connectionItem = ls.getItem("_connection");

        initialValueMode = connectionItem.getAttr("initialvaluemode");
        if (!CoreUtils.isNullOrEmpty(initialValueMode))
            initialValueMode = initialValueMode.toLowerCase();

        if (!CoreUtils.isNullOrEmpty(connectionItem.getAttr("LangCodeFormat"))) {
            langCodeFormat = connectionItem.getAttr("LangCodeFormat");
            langCodeFormat = langCodeFormat.toUpperCase().replace(" ", "");
        }

        // A positive pagesize is used as is. Zero or a negative value is kept when the read
        // function is RFC_READ_TABLE or unset, and becomes 0 otherwise; a page size of 0 or less
        // is later replaced by the remaining limit.
        if (!CoreUtils.isNullOrEmpty(connectionItem.getAttr("pagesize"))) {
            int ps = RSBUtils.getAsInt(connectionItem
                    .getAttr("pagesize"));
            if (ps > 0)
                pageSize = ps;
            else {
                if (CoreUtils.isNullOrEmpty(connectionItem.getAttr("readtablefunction"))
                        || connectionItem.getAttr("readtablefunction")
                        .toLowerCase().equals("rfc_read_table")) {
                    pageSize = ps;
                } else {
                    pageSize = 0;
                }
            }
        }

        if (!CoreUtils.isNullOrEmpty(connectionItem.getAttr("connectiontype"))
                && connectionItem.getAttr("connectiontype").toLowerCase()
                .equals("soap")) {
            // check the size of the page
            if (pageSize > 5000) {
                pageSize = 5000;
            }
        }

        if (!CoreUtils.isNullOrEmpty(query.getAttr("Offset"))) {
            offset = CoreUtils.toInt(query.getAttr("Offset"));
            rowIndex = offset;
        }

        // rows@next from the previous page overrides Offset as the start index, while offset keeps
        // the query's own offset for the limit arithmetic below.
        if (context.getInput("rows@next") != null
                && !context.getInput("rows@next").equals("")) {
            rowIndex = RSBUtils.getAsInt(context.getInput("rows@next"));
        }

        connectionInfo.setAttr("rowindex", "" + rowIndex);
        // The connection's max rows apply only without querycache, and a value of 0 or less turns
        // the limit off. With querycache set there is no limit, and an explicit query limit
        // overrides both cases.
        if (!CoreUtils.isNullOrEmpty(Connection.getMaxRows(context))
                && CoreUtils.isNullOrEmpty(connectionItem.getAttr("querycache"))) {
            if (RSBUtils.getAsInt(Connection.getMaxRows(context)) > 0) {
                rowLimit = RSBUtils.getAsInt(Connection.getMaxRows(context));
            } else {
                rowLimit = -1;
            }
        } else {
            if (!CoreUtils.isNullOrEmpty(connectionItem.getAttr("querycache"))) {
                rowLimit = -1;
            }
        }

        if (!CoreUtils.isNullOrEmpty(query.getAttr("limit"))) {
            rowLimit = RSBUtils.getAsInt(query.getAttr("limit"));
        }

        countOnly = CoreUtils.toBoolean(query.getAttr("SAPCount"), false);
        // A row count reads a single row with rowcount -1. With RFC_READ_TABLE the flag is cleared
        // and a normal read is done instead.
        if (countOnly) {
            if (!(Connection.getReadTableFunction(context).equals("RFC_READ_TABLE"))) {
                connectionInfo.setAttr("rowcount", "-1");
                rowIndex = 1;
                rowLimit = 1;
            } else {
                countOnly = false;
            }
        }

        // Shrinks the page so it does not read past the limit. Example: rowLimit 250, offset 0,
        // rowIndex 200, pageSize 100 gives 250 < 300, so pageSize becomes 250 - 200 = 50. With a
        // limit and a page size of 0 or less, the page is also set to the rows remaining.
        if ((rowLimit + offset < rowIndex + pageSize && rowLimit > 0)
                || (rowLimit > 0 && pageSize <= 0)) {
            pageSize = rowLimit - (rowIndex - offset);
        }

        if (!countOnly) {
            connectionInfo.setAttr("rowcount", "" + pageSize);
        }

        String selectCols = query.getAttr("selectcolumns");

        Vector selectItems = new Vector();
        // Collects the requested names in upper case; a "*" anywhere in the list empties it, which
        // means all columns.
        String[] selectColsArray = selectCols.split(",");
        for (int i = 0; i < selectColsArray.length; i++) {
            selectColsArray[i] = selectColsArray[i].trim();
            if (selectColsArray[i].equals("*")) {
                selectItems = new Vector();
                break;
            } else {
                selectItems.add(selectColsArray[i].toUpperCase());
            }
        }

        //fire the metadata app
        RSBItem q = context.createItem();
        q.setAttr("connectionobject", connectionItem
                .getAttr("connectionobject"));
        q.setAttr("query:table", context.getInput("table"));
        //populate the columns
        columnItems = context.getFeed("sapadoGetTableColumns", q);
        Vector vProperties = new Vector();
        Hashtable htColLengths = new Hashtable();
        int totalFieldLength = 0;
        String sColumnList = "";
        // Each selected column gets a ColumnInfo with its type, length and initial value. When a
        // column has a properties value, that value replaces the column name in the full column
        // list.
        for (int i = 0; i < columnItems.length; i++) {
            String cname = columnItems[i].getAttr("columnname").toUpperCase();
            if (selectItems.size() > 0 && !selectItems.contains(cname)) {
                continue;
            }
            String ctype = columnItems[i].getAttr("datatype").toUpperCase();

            String fetchedOtherType = columnItems[i].getAttr("other:datatype");
            if (!CoreUtils.isNullOrEmpty(fetchedOtherType)) {
                fetchedOtherType = fetchedOtherType.toUpperCase();
            }

            String properties = columnItems[i].getAttr("properties");
            String listedName = cname;
            if (properties != null && !properties.equals("")) {
                vProperties.add(columnItems[i]);
                listedName = properties;
            }
            ColumnInfo column = new ColumnInfo();
            column.name = cname;
            column.dataType = ctype;
            if (!CoreUtils.isNullOrEmpty(fetchedOtherType)) {
                column.otherDataType = fetchedOtherType;
            }
            String colInitialValue = "";

            // With other:leng present, RFC_READ_TABLE uses leng as the column width and any other
            // function uses outputlen.
            if (!CoreUtils.isNullOrEmpty(columnItems[i].getAttr("other:leng"))) {
                int outputLen = CoreUtils.toInt(columnItems[i].getAttr("other:outputlen"));
                if (CoreUtils.isNullOrEmpty(connectionItem.getAttr("readtablefunction"))
                        || connectionItem.getAttr("readtablefunction")
                        .toLowerCase().equals("rfc_read_table")) {
                    column.length = CoreUtils.toInt(columnItems[i].getAttr("other:leng"));
                } else {
                    column.length = outputLen;
                }
                colInitialValue = columnItems[i]
                        .getAttr("other:initialvalue");
            } else if (!CoreUtils.isNullOrEmpty(columnItems[i].getAttr("other"))) {
                String otherString = columnItems[i].getAttr("other");
                String[] otherParts = CoreUtils.split(otherString, ",");
                if (otherParts.length >= 3) {
                    colInitialValue = otherParts[2];
                    if (colInitialValue.length() > 2) {
                        colInitialValue = colInitialValue.substring(1,
                                colInitialValue.length() - 1);
                    }

                    if (colInitialValue.endsWith("...")) {
                        char charToRepeat = colInitialValue.charAt(0);
                        colInitialValue = "";
                        int repeatCount =
                                Integer
                                        .parseInt(otherParts[1]);
                        for (int j = 0; j < repeatCount; j++) {
                            colInitialValue += charToRepeat;
                        }
                    }
                }
                column.length = CoreUtils.toInt(otherParts[1]);
            }

            if (colInitialValue != null && !colInitialValue.equals("")) {
                column.initialValue = colInitialValue;
            }

            columns.add(column);

            if (sColumnList.length() > 0) {
                sColumnList += ",";
            }
            sColumnList += listedName;

            // Keyed by the upper-cased name, as the lookup below uses it.
            htColLengths.put(cname, column.length);
            totalFieldLength += column.length;
        }

        // A plain "*" becomes the collected column list. A single COUNT( expression becomes "*".
        // Otherwise the list is rebuilt from the requested names: the total length is recomputed
        // over those columns only, and names are replaced by their properties value.
        if (selectCols.equals("*")) {
            selectCols = sColumnList;
        } else if (selectCols.toUpperCase().contains("COUNT(")
                && selectCols.indexOf(",") == -1) {
            selectCols = "*";
        } else {
            totalFieldLength = 0;
            selectCols = "";
            for (int i = 0; i < selectItems.size(); i++) {
                String selectItem = ((String) selectItems.elementAt(i));
                String colName = selectItem.toUpperCase();

                if (selectItem.startsWith("COUNT(")) {
                    continue;
                }

                if (htColLengths.containsKey(colName)) {
                    totalFieldLength += ((Integer) htColLengths.get(colName))
                            .intValue();
                }

                for (int j = 0; j < vProperties.size(); j++) {
                    RSBItem item = (RSBItem) vProperties.elementAt(j);

                    if (item.getAttr("columnname").toUpperCase()
                            .equals(colName)) {
                        colName = item.getAttr("properties")
                                .toUpperCase();
                    }
                }

                if (selectCols.length() > 0) {
                    selectCols += ",";
                }
                selectCols += colName;
            }
        }

        // With RFC_READ_TABLE, a row may hold at most 512 bytes across all selected columns.
        if (totalFieldLength > 512 && Connection.getReadTableFunction(context).equals("RFC_READ_TABLE")) {
            throw new QueryException("You have selected to return "
                    + totalFieldLength
                    + " bytes worth of data per row. "
                    + "However, SAP only allows 512 bytes to be returned. Please select fewer columns. If you need "
                    + "to select more than 512 bytes of data, you can install the Z_CUSTOM_READ_TABLE function to "
                    + "SAP and update the connection to refer to it.");
        }

        connectionInfo.setAttr("cols", selectCols);
        connectionInfo.setAttr("query", query
                .getAttr("sapcriteria"));

        // check if we've used this connection before...
        if (!connectionGuids.containsKey(query
                .getAttr("_hashcode"))) {
            connectionGuids.put(query.getAttr("_hashcode"), connectionItem.getAttr("_hashcode"));
        }

        connectionInfo.setAttr("connectionguid", query
                .getAttr("_hashcode"));

        // Each returned row runs fireItem during this call, so afterwards fetchedRows equals the
        // number of rows received plus one.
        if (!countOnly) {
            context.call("sapGetTable", connectionInfo, this);

            // close the connection once no next page is left: the page came back short, or the last
            // requested row has been read
            if (fetchedRows <= pageSize || pageSize <= 0
                    || (rowLimit > 0 && rowIndex + fetchedRows > rowLimit + offset)) {
                context.call("sapCloseConnection", connectionInfo, this);
                connectionGuids.remove(query.getAttr("_hashcode"));
            }
        } else {
            context.call("sapGetRowCount", connectionInfo, this);
        }
    }

    /**
     * Handles one returned row: in count mode it outputs sap:count, otherwise it decodes the row
     * and pushes it.
     */
    public void fireItem(RSBItem item) throws RSBException {
        if (countOnly) {
            context.setOutput("count", item.getAttr("sap:count"));
            context.pushItem();
        } else {

            // When the first two columns both still have offset 0, the column layout has not yet
            // been read from a response. The columns are then reordered to the order of
            // sap:colnames and given offsets and lengths from sap:coloffsets and sap:collengths;
            // columns not named in the response drop out of the list.
            if (columns.size() > 1) {
                ColumnInfo col1 = ((ColumnInfo) columns.elementAt(0));
                ColumnInfo col2 = ((ColumnInfo) columns.elementAt(1));

                if (col1.offset == 0 && col2.offset == 0) {

                    String[] colNamesInResponse =
                            CoreUtils.split(item
                                    .getAttr("sap:colnames"), ",");
                    String[] colOffsetsInResponse =
                            CoreUtils.split(item.getAttr("sap:coloffsets"),
                                    ",");
                    String[] colLengthsInResponse =
                            CoreUtils.split(item.getAttr("sap:collengths"),
                                    ",");

                    Vector v = new Vector();
                    for (int i = 0; i < colNamesInResponse.length; i++) {
                        for (int c = 0; c < columns.size(); c++) {
                            ColumnInfo colObj =
                                    ((ColumnInfo) columns.elementAt(c));

                            if (colNamesInResponse[i].equals(colObj.name)) {
                                colObj.offset = CoreUtils
                                        .toInt(colOffsetsInResponse[i]);
                                colObj.length = CoreUtils
                                        .toInt(colLengthsInResponse[i]);

                                v.add(colObj);
                                columns.removeElementAt(c);
                                c--;
                                break;
                            }

                        }
                    }

                    columns = v;
                }
            }

            // now parse the row in the response
            String rawData = item.getAttr("sap:rawdata");
            // Removes the sap:* response attributes so that only decoded column values are output.
            item.clearAttrs("sap:*");

            for (int c = 0; c < columns.size(); c++) {
                String val = "";

                ColumnInfo column = ((ColumnInfo) columns.elementAt(c));
                // A row that ends before a column leaves that value empty; a row that ends inside
                // a column gives the rest of the row.
                if (rawData.length() > column.offset) {
                    if (rawData.length() < column.offset + column.length) {
                        val = rawData
                                .substring(column.offset);
                    } else {
                        val = rawData
                                .substring(column.offset, column.offset
                                        + column.length);
                    }
                }

                // Only in the empty or "null" mode is a value equal to the column's initial value
                // skipped. The value is trimmed before comparing only when the initial value
                // contains no space.
                if (column.initialValue != null
                        && connectionItem != null
                        && (CoreUtils.isNullOrEmpty(initialValueMode) || initialValueMode
                                .equals("null"))) {
                    if (column.initialValue.indexOf(" ") > -1) {
                        if (column.initialValue.equals(val)) {
                            continue;
                        }
                    } else {
                        // we only need to trim if there aren't spaces in the initial value
                        if (column.initialValue.equals(val.trim())) {
                            continue;
                        }
                    }
                }

                String dispVal = val.trim();

                if (column.dataType.equals("STRING")) {
                    if (column.otherDataType.equals("LANG")
                            && (langCodeFormat.equals("ISO639") || langCodeFormat
                            .equals("ISO639-1"))
                            && !CoreUtils.isNullOrEmpty(dispVal) && dispVal.length() == 1) {
                        char c2 = dispVal.charAt(0);
                        // A one-character language code is replaced by the LANGUAGE_CODES entry at
                        // the same index as its match in LANGUAGE_KEYS; with no match it is kept.
                        for (int i = 0; i < LANGUAGE_KEYS.length; i++) {
                            if (LANGUAGE_KEYS[i] == c2) {
                                dispVal = LANGUAGE_CODES[i];
                                break;
                            }
                        }
                    }
                } else if (column.dataType.equals("DOUBLE")
                        || column.dataType.equals("INTEGER")
                        || column.dataType.equals("DECIMAL")) {
                    if (!CoreUtils.isNullOrEmpty(dispVal)) {
                        // A trailing minus sign is moved to the front after spaces are removed, so
                        // "12.50-" becomes "-12.50".
                        if (dispVal.endsWith("-")) {
                            String valNS = dispVal.replace(" ", "");
                            dispVal = valNS.substring(0, valNS.lastIndexOf("-"));
                            dispVal = "-" + dispVal;
                        }
                    }
                } else if (column.dataType.equals("DATE")
                        && dispVal.length() >= 8 && CoreUtils.isNumeric(dispVal)) {
                    int year = RSBUtils.getAsInt(dispVal.substring(0, 4));
                    int month = RSBUtils.getAsInt(dispVal.substring(4, 6));
                    int day = RSBUtils.getAsInt(dispVal.substring(6, 8));
                    if (year <= 0 || month <= 0 || month >= 13 || day <= 0
                            || day >= 32) {
                        continue;
                    }
                    dispVal = new DateTimeValue(year, month, day)
                            .toString();
                } else if (column.dataType.equals("TIME")
                        && dispVal.length() >= 6 && CoreUtils.isNumeric(dispVal)) {
                    int hours = RSBUtils.getAsInt(dispVal.substring(0, 2));
                    int mins = RSBUtils.getAsInt(dispVal.substring(2, 4));
                    int secs = RSBUtils.getAsInt(dispVal.substring(4, 6));

                    if (hours < 0 || hours > 23 || mins < 0 || mins >= 60
                            || secs < 0 || secs >= 60) {
                        continue;
                    }

                    DateTimeValue date = new DateTimeValue(1, 1, 1, hours, mins, secs);
                    dispVal = date.format("HH:mm:ss");
                }

                // An empty value is set only when initialValueMode is non-empty and not "null".
                if (!dispVal.equals("")
                        || (!CoreUtils.isNullOrEmpty(initialValueMode) && !initialValueMode
                        .equals("null"))) {
                    item.setAttr(column.name, dispVal.trim());
                }
            }
            // Only the row that fills the page carries rows@next. Example: rowIndex 0 and pageSize
            // 100 give rows@next 100 on the 100th row, unless rowLimit is 100 with offset 0, where
            // 0 + 100 < 100 fails and no marker is set.
            if (fetchedRows == pageSize) {
                if (rowLimit > 0) {
                    if (rowIndex + fetchedRows < rowLimit + offset) {
                        item.setAttr("rows@next",
                                "" + (rowIndex + fetchedRows));
                    }
                } else {
                    item.setAttr("rows@next", ""
                            + (rowIndex + fetchedRows));
                }
            }
            // Incremented before the push, so the count already includes this row when exec checks
            // it after the call.
            this.fetchedRows++;
            context.pushItem();
        }
    }
}
