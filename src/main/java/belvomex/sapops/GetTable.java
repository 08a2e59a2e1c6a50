/*
 * Reads rows from an SAP table through a table-read function module and returns each row as an
 * item holding the raw row text plus the column layout. info() declares the same inputs as
 * GetRowCount, together with outputs for each row. exec() prepares or reuses the connection in the
 * same steps as GetRowCount and makes the call. It then reads the FIELDS entry to collect column
 * names, offsets and lengths, joins them into comma-separated lists, and walks the DATA entries to
 * push items. The column lists are rebuilt from FIELDS after every call, whether the connection
 * was new or taken from connectionCache.
 */
package belvomex.sapops;

import XcoreXsapX10X5296.etb;
import XcoreXsapX10X5296.okb;
import XcoreXsapX10X5296.sg;
import XcoreXsapX10X5296.tk;

import java.util.Vector;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBOperation;

public class GetTable extends SapClientBase implements RSBOperation {
    /**
     * Inputs are identical to GetRowCount.info(); the five outputs describe one returned row each.
     */
    public String info() {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("<rsb:info desc='Get columns and data from a table.'>");
        stringbuffer.append(NAMESPACE_XML);
        stringbuffer.append(CONNECTION_INPUTS);
        stringbuffer.append(PROXY_INPUTS);
        stringbuffer.append(FIREWALL_INPUTS);
        stringbuffer.append("<input name='charset' desc='The system code page used for Unicode to Multibyte translations. For example, utf-8.' />");
        stringbuffer.append("<input name='verbosity' desc='An integer representing the amount of data to write to the log file. Set to greater than 1 to write xml data.' />");
        stringbuffer.append(etb.u);
        stringbuffer.append("<input name='table' desc='The table to retrieve from SAP.' required='true'/>");
        stringbuffer.append("<input name='rowcount' desc='The number of rows to return.'/>");
        stringbuffer.append("<input name='rowindex' desc='The index of the row to start returning data.'/>");
        stringbuffer.append("<input name='nodata' desc='Return only the column schema of the table.' values='true, false' default='false'/>");
        stringbuffer.append("<input name='cols' desc='The columns that will constitute the result. These can be comma separated. Default (*) includes all columns.' default='*' required='true'/>");
        stringbuffer.append("<input name='query' desc='The query string used to filter rows.'/>");
        stringbuffer.append("<input name='readtablefunction' desc='The get table function to use in case the user wants to replace RFC_READ_TABLE.' default='RFC_READ_TABLE'/>");
        stringbuffer.append("<input name='connectionguid' desc='Optional guid that can be passed in to preserve the connection.'/>");
        stringbuffer.append("<output name='row' desc='The row index of the current output.'/>");
        stringbuffer.append("<output name='rawdata' desc='The full data of the WA element that comes back containing all values in a single string.'/>");
        stringbuffer.append("<output name='colnames' desc='A comma separated list of all of the column names.'/>");
        stringbuffer.append("<output name='coloffsets' desc='A comma separated list of all of the offsets.'/>");
        stringbuffer.append("<output name='collengths' desc='A comma separated list of all of the lengths.'/>");
        stringbuffer.append("</rsb:info>");
        return stringbuffer.toString();
    }


    /**
     * Uses the same call setup and connection caching as GetRowCount. The first call with a
     * connectionguid fixes table, cols, query and the NO_DATA request, and later calls with that
     * guid change only rowcount and rowindex. Each data row becomes one pushed item, or a single
     * item when the call's nodata is set.
     */
    public void exec(RSBContext rsbcontext) throws RSBException {
        // nodata is read once, with false as the tk.a fallback. It decides whether NO_DATA is sent
        // on a first call and also which output branch runs after the call, even on a cached call.
        boolean nodata = tk.a(rsbcontext.getInput("nodata"), false);
        try {
            // The guid check and caching follow GetRowCount: a missing or unknown guid builds and
            // prepares a new connection, a known one reuses the cached connection.
            if (tk.r(rsbcontext.getInput("connectionguid")) || !connectionCache.containsKey(rsbcontext.getInput("connectionguid"))) {
                this.connect(rsbcontext);
                String readTableFunction = "RFC_READ_TABLE";
                if (!tk.r(rsbcontext.getInput("readtablefunction")))
                    readTableFunction = rsbcontext.getInput("readtablefunction");
                connection.b(readTableFunction);
                failed = false;
                connection.bR();
                failed = false;

                // Parse the query and select columns...
                String cols[] = GetList(rsbcontext, "cols");
                // "*" alone turns cols into null so FIELDS keeps whatever the function module
                // fills in; an empty cols input also leaves it alone.
                if (cols != null && cols.length == 1 && cols[0].equals("*"))
                    cols = null;
                String query = rsbcontext.getInput("query");

                // Add the columns and the properties to the argument...
                for (int i = 0; i < connection.bD(); i++) {
                    connection.F(i);
                    if (connection.bF().toLowerCase().equals("fields")) {
                        if (cols != null && cols.length > 0) {
                            connection.u(cols.length);
                            for (int j = 0; j < cols.length; j++) {
                                connection.v(j);
                                for (int k = 0; k < connection.c(); k++) {
                                    if (connection.d(k).toLowerCase().equals("fieldname"))
                                        connection.b(k, cols[j]);
                                }
                            }
                        }
                    } else if (connection.bF().toLowerCase().equals("options") && query != null && query.length() > 0) {
                        boolean chopping = true;
                        Vector qparts = new Vector();
                        while (chopping) {
                            // Each space ends a piece and stays attached to it: "SPRAS EQ 'E'"
                            // becomes "SPRAS ", "EQ " and "'E'", one OPTIONS row each. A leading
                            // space stops the cutting, so the whole rest stays one piece.
                            int p = query.toUpperCase().indexOf(" ");
                            if (p > 0) {
                                qparts.add(query.substring(0, p + 1));
                                query = query.substring(p + 1);
                            } else {
                                chopping = false;
                            }
                        }
                        qparts.add(query);
                        connection.u(qparts.size());
                        for (int part = 0; part < qparts.size(); part++) {
                            connection.v(part);
                            for (int t = 0; t < connection.c(); t++) {
                                if (connection.d(t).toLowerCase().equals("text")) {
                                    // The error text and code 500 are prepared while failed is
                                    // true, so only a throw from the b(t, ...) write reports this
                                    // length message.
                                    failed = true;
                                    errorMessage = "Failed on condition \"" + qparts.elementAt(part) + "\". The entered condition exceeds the maximum length allowed by SAP. Please enter a shorter condition. The allowed length is: " + connection.c(0) + ", the entered length is: " + tk.L((String) qparts.elementAt(part)).length + ".";
                                    errorCode = 500;
                                    connection.b(t, (String) qparts.elementAt(part));
                                    failed = false;
                                }
                            }
                        }
                    }

                }

                // Set the properties on the connection...
                connection.a("QUERY_TABLE", rsbcontext.getInput("table"));
                // Uses the nodata value read at the top; a cached call never reaches this line, so
                // its NO_DATA stays as first set.
                if (nodata)
                    connection.a("NO_DATA", rsbcontext.getInput("nodata"));
                if (!tk.r(rsbcontext.getInput("connectionguid")))
                    connectionCache.put(rsbcontext.getInput("connectionguid"), connection);
            } else {
                // The cached connection becomes the shared connection field; bU() is called first
                // when d() is false.
                connection = (okb) connectionCache.get(rsbcontext.getInput("connectionguid"));
                if (!connection.d())
                    connection.bU();

                // Clear out all of the returns (we are updating query information)
                // and setup the input to make a valid call...
                for (int u = 0; u < connection.bD(); u++) {
                    connection.F(u);
                    if (connection.bF().toLowerCase().equals("data")) {
                        // Only the first entry named data receives u(0) before the call is
                        // repeated.
                        connection.u(0);
                        break;
                    }
                }
            }

            // Set the rowcount and rowskips properties...
            if (!tk.r(rsbcontext.getInput("rowcount")))
                connection.a("ROWCOUNT", rsbcontext.getInput("rowcount"));
            // rowcount and rowindex apply on both branches, with rowindex sent as ROWSKIPS.
            if (!tk.r(rsbcontext.getInput("rowindex")))
                connection.a("ROWSKIPS", rsbcontext.getInput("rowindex"));

            failed = false;
            connection.bM();
            failed = false;
        } catch (Exception ex) {
            String msg = ex.getMessage();
            // The buffer hint is added to the exception message only when it mentions
            // DATA_BUFFER_EXCEEDED.
            if (msg != null && msg.indexOf("DATA_BUFFER_EXCEEDED") != -1)
                msg += " You may only select limited columns at a time to avoid exceeding the SAP row buffer. Please select fewer columns and try again.";
            // The prepared error wins only when failed is still set and tk.r does not flag rfcurl;
            // otherwise the plain message is rethrown as sg.
            if (failed && !tk.r(rsbcontext.getInput("rfcurl")))
                throw new sg("ERROR [" + errorCode + "] " + errorMessage);
            throw new sg(msg);
        } finally {
            // bN() runs on success and failure, before the results below are read.
            connection.bN();
        }

        // Now we have our results...
        Vector columns = new Vector();
        // If no entry is named fields, both arrays and columns stay empty and all three joined
        // lists are empty strings.
        int offsets[] = new int[0];
        int lengths[] = new int[0];
        Vector types = new Vector();
        Vector texts = new Vector();
        String rowline = "";

        // Now lets build the columns...
        for (int i = 0; i < connection.bD(); i++) {
            connection.F(i);
            if (connection.bF().toLowerCase().equals("fields")) {
                // Both arrays are sized from l() of the FIELDS entry, and row r fills offsets[r]
                // and lengths[r].
                offsets = new int[connection.l()];
                lengths = new int[connection.l()];
                for (int r = 0; r < connection.l(); r++) {
                    connection.v(r);
                    for (int c = 0; c < connection.c(); c++) {
                        // Field names are lowercased, so fieldname, length, offset, type and
                        // fieldtext match in any case.
                        String columnName = connection.d(c).toLowerCase();
                        if (columnName.equals("fieldname")) {
                            // When charset is set, each value goes through the two-argument tk.a
                            // with it, otherwise through the one-argument form; every value is
                            // then trimmed.
                            if (!tk.r(charset)) {
                                columns.add(tk.a(connection.f(c), charset).trim());
                            } else
                                columns.add(tk.a(connection.f(c)).trim());
                        } else if (columnName.equals("length")) {
                            if (!tk.r(charset)) {
                                // Integer.parseInt throws NumberFormatException for a length or
                                // offset that is not a number after trimming, and that exception
                                // leaves exec as it is.
                                lengths[r] = Integer.parseInt(tk.a(connection.f(c), charset).trim());
                            } else
                                lengths[r] = Integer.parseInt(tk.a(connection.f(c)).trim());
                        } else if (columnName.equals("offset")) {
                            if (!tk.r(charset)) {
                                offsets[r] = Integer.parseInt(tk.a(connection.f(c), charset).trim());
                            } else
                                offsets[r] = Integer.parseInt(tk.a(connection.f(c)).trim());
                        } else if (columnName.equals("type")) {
                            if (!tk.r(charset)) {
                                types.add(tk.a(connection.f(c), charset).trim());
                            } else
                                types.add(tk.a(connection.f(c)).trim());
                        } else if (columnName.equals("fieldtext")) {
                            if (!tk.r(charset)) {
                                texts.add(tk.a(connection.f(c), charset).trim());
                            } else
                                texts.add(tk.a(connection.f(c)).trim());
                        }
                    }
                }
            }
        }

        String offsetList = "";
        String lengthList = "";
        String columnList = "";
        // The lists are joined in column order with no spaces: columns MANDT and BNAME with
        // offsets 0 and 3 and lengths 3 and 12 give "MANDT,BNAME", "0,3" and "3,12". Index c pairs
        // the c-th name with field row c, which holds when every FIELDS row has a fieldname.
        for (int c = 0; c < columns.size(); c++) {
            if (c > 0) {
                offsetList += ",";
                lengthList += ",";
                columnList += ",";
            }
            columnList += (String) columns.elementAt(c);
            offsetList += offsets[c];
            lengthList += lengths[c];
        }

        // With nodata only the schema comes back: one item with empty rawdata and the three lists.
        // The outputs are set inside a loop over columns, so when there are no columns none are
        // set before the push.
        if (nodata) {
            // If nodata just return... Set the structure and all of the properties...
            for(int c=0; c<columns.size(); c++) {
                rsbcontext.setOutput("rawdata", "");
                rsbcontext.setOutput("coloffsets", offsetList);
                rsbcontext.setOutput("collengths", lengthList);
                rsbcontext.setOutput("colnames", columnList);
            }
            // The single schema item is named after the table input.
            rsbcontext.pushItem(rsbcontext.getInput("table"), null);
        } else {
            // Iterate over the rows of data...
            for (int i = 0; i < connection.bD(); i++) {
                connection.F(i);
                if (connection.bF().toLowerCase().equals("data")) {
                    // Build the return properties using a convenient index to columns...
                    for (int j = 0; j < connection.l(); j++) {
                        connection.v(j);
                        rsbcontext.setOutput("row", "" + j);
                        String line = "";
                        // rawdata is field 0 of the row, the whole row in one string; coloffsets
                        // and collengths give each column's position within it.
                        if (!tk.r(charset)) {
                            line = tk.a(connection.f(0), charset);
                        } else
                            line = tk.a(connection.f(0));
                        rsbcontext.setOutput("rawdata", line);
                        rsbcontext.setOutput("coloffsets", offsetList);
                        rsbcontext.setOutput("collengths", lengthList);
                        rsbcontext.setOutput("colnames", columnList);
                        // Items are named from the table input plus " Row:" and j, for example
                        // "T001 Row:0".
                        rsbcontext.pushItem(rsbcontext.getInput("table") + " Row:" + j, null);
                    }
                }
            }
        }
    }

    /**
     * Missing or empty input gives an empty array rather than null; otherwise each piece from tk.h
     * with "," is trimmed.
     */
    protected String[] GetList(RSBContext context, String name) throws RSBException {
        String source = context.getInput(name);
        if (source == null)
            return new String[0];
        if ("".equals(source))
            return new String[0];
        String[] array = tk.h(source, ",");
        String[] ret = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            ret[i] = array[i].trim();
        }
        return ret;
    }
}
