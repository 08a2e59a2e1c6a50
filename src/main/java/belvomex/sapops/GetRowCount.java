/*
 * Runs a table-read function module over an SAP connection and returns the row count it reports as
 * a single "count" item. info() describes the inputs and the one output as an rsb:info XML
 * fragment, and exec() does the work. On a first call, exec() connects and hands the function name
 * to the connection (RFC_READ_TABLE unless readtablefunction is given). It then fills the FIELDS
 * and OPTIONS entries from cols and query and sets QUERY_TABLE and NO_DATA. When a connectionguid
 * is given, the prepared connection is stored in the shared connectionCache. Later calls with that
 * guid reuse it, reset only the DATA entry, then set ROWCOUNT and ROWSKIPS and call again, and the
 * count is read from the result entry named TABLE_ROWS.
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

/*
    The GetRowCount operation gets the number
    of rows of a table...
*/
public class GetRowCount extends SapClientBase implements RSBOperation {
    /**
     * The inputs declared here match GetTable.info() line for line; only the output differs, a
     * single count.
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
        stringbuffer.append("<output name='count' desc='The number of rows.'/>");
        stringbuffer.append("</rsb:info>");
        return stringbuffer.toString();
    }


    /**
     * Prepares or reuses the connection inside the try block and makes the call; only after the
     * finally block has run bN() does it scan the results for TABLE_ROWS.
     */
    public void exec(RSBContext rsbcontext) throws RSBException {
        try {
           // A new connection is built when tk.r flags connectionguid or the guid is not yet a key
           // of connectionCache. Otherwise the cached connection is taken, so the table, cols,
           // query and NO_DATA of the first call with a guid stay in force for every later call
           // with it.
           if (tk.r(rsbcontext.getInput("connectionguid")) || !connectionCache.containsKey(rsbcontext.getInput("connectionguid"))) {
                this.connect(rsbcontext);
                String readTableFunction = "RFC_READ_TABLE";
                if (!tk.r(rsbcontext.getInput("readtablefunction")))
                    readTableFunction = rsbcontext.getInput("readtablefunction");
                connection.b(readTableFunction);
                // failed is cleared before and after each connection call, so the catch block
                // reports the prepared errorMessage only for a throw that happens while failed is
                // set true, as in the OPTIONS step below.
                failed = false;
               connection.bR();
               failed = false;

               // Parse the query and select columns...
                String cols[] = GetList(rsbcontext, "cols");
                // A lone "*" means all columns: cols becomes null and FIELDS is left untouched.
                // GetList never returns null, and an empty cols input gives an empty array, which
                // also leaves FIELDS untouched through the length check.
                if (cols != null && cols.length == 1 && cols[0].equals("*"))
                    cols = null;
                String query = rsbcontext.getInput("query");

                // Add the columns and the properties to the argument...
                for (int i=0; i<connection.bD(); i++) {
                    connection.F(i);
                    if (connection.bF().toLowerCase().equals("fields")) {
                        if (cols != null && cols.length > 0) {
                            // u() is given the column count, then for each j after v(j) the field
                            // named fieldname receives cols[j], so requested column j fills row j.
                            connection.u(cols.length);
                           for (int j=0; j<cols.length; j++) {
                               connection.v(j);
                                for (int k=0; k<connection.c(); k++) {
                                    if (connection.d(k).toLowerCase().equals("fieldname"))
                                        connection.b(k, cols[j]);
                                }
                            }
                        }
                    } else if (connection.bF().toLowerCase().equals("options") && query != null && query.length() > 0) {
                        boolean chopping = true;
                        Vector qparts = new Vector();
                        while (chopping) {
                            // The query is cut after each space, and each piece keeps its trailing
                            // space; "MANDT = '100'" gives "MANDT ", "= " and "'100'", each sent
                            // as its own OPTIONS row. A space at position 0 makes p zero and stops
                            // the cutting, so the rest stays one piece.
                            int p = query.toUpperCase().indexOf(" ");
                            if (p > 0) {
                                qparts.add(query.substring(0, p+1));
                                query = query.substring(p+1);
                            } else {
                                chopping = false;
                            }
                        }
                        // The remainder after the last cut is always added, so a query with no
                        // spaces becomes a single piece.
                        qparts.add(query);
                       connection.u(qparts.size());
                        for (int part = 0; part < qparts.size(); part++) {
                            connection.v(part);
                            for (int t = 0; t < connection.c(); t++) {
                                if (connection.d(t).toLowerCase().equals("text")) {
                                    // errorMessage and code 500 are prepared with failed set
                                    // before b(t, ...), so if that write throws, the catch names
                                    // the rejected piece, quotes c(0) as the allowed length and
                                    // gives the piece's length as tk.L measures it.
                                    failed = true;
                                    errorMessage = "Failed on condition \"" + qparts.elementAt(part) + "\". The entered condition exceeds the maximum length allowed by SAP. Please enter a shorter condition. The allowed length is: " + connection.c(0) + ", the entered length is: " + tk.L((String) qparts.elementAt(part)).length + ".";
                                    errorCode = 500;
                                    connection.b(t, (String)qparts.elementAt(part));
                                    failed = false;
                                }
                            }
                        }
                    }
                }

                // Set the properties on the connection...
               connection.a("QUERY_TABLE", rsbcontext.getInput("table"));
                // NO_DATA is set only when tk.a returns true for nodata, with false as the
                // fallback; the raw input text is what gets passed.
                if (tk.a(rsbcontext.getInput("nodata"), false))
                   connection.a("NO_DATA", rsbcontext.getInput("nodata"));
                // The connection is cached only after all of its setup has succeeded, and only
                // when a guid was given.
                if (!tk.r(rsbcontext.getInput("connectionguid")))
                   connectionCache.put(rsbcontext.getInput("connectionguid"), connection);
            } else {
               // The cached connection replaces the shared connection field; bU() is called on it
               // when d() is false, before the call is repeated.
               connection = (okb)connectionCache.get(rsbcontext.getInput("connectionguid"));
               if (!connection.d())
                   connection.bU();

                // Clear out all of the returns (we are updating query information)
                // and setup the input to make a valid call...
                for (int u = 0; u < connection.bD(); u++) {
                    // Only the first entry named data receives u(0); the loop stops there.
                    connection.F(u);
                    if (connection.bF().toLowerCase().equals("data")) {
                       connection.u(0);
                        break;
                    }
                }
            }

            // Set the rowcount and rowskips properties...
            if (!tk.r(rsbcontext.getInput("rowcount")))
               connection.a("ROWCOUNT", rsbcontext.getInput("rowcount"));
            // ROWCOUNT (just above) and ROWSKIPS run on both branches, so rowcount and rowindex
            // are the only inputs a cached call can change.
            if (!tk.r(rsbcontext.getInput("rowindex")))
               connection.a("ROWSKIPS", rsbcontext.getInput("rowindex"));

            failed = false;
            // failed is false around bM(), so a failure in the main call falls through to the
            // exception's own message.
            connection.bM();
           failed = false;
       } catch (Exception ex) {
            String msg = ex.getMessage();
            // A DATA_BUFFER_EXCEEDED message gets a hint appended about selecting fewer columns.
            if (msg != null && msg.indexOf("DATA_BUFFER_EXCEEDED") != -1)
                msg += " You may only select limited columns at a time to avoid exceeding the SAP row buffer. Please select fewer columns and try again.";
            // The prepared errorMessage and errorCode win only when failed is still set and tk.r
            // does not flag the rfcurl input; otherwise the message, with any hint, is rethrown as
            // sg.
            if (failed && !tk.r(rsbcontext.getInput("rfcurl")))
                throw new sg("ERROR [" + errorCode + "] " + errorMessage);
            throw new sg(msg);
        } finally {
           // bN() runs after success and failure alike, before the results are read below.
           connection.bN();
        }

        // Iterate over the results...
        boolean success = false; // guard against client accidentally omitting the RFC_READ_TABLE function module.
        // Only the first result named TABLE_ROWS, in any case, is used; its value is passed
        // through tk.e into count and exactly one item is pushed.
        for (int r = 0; r < connection.k(); r++) {
            if (connection.p(r).toUpperCase().equals("TABLE_ROWS")) {
                rsbcontext.setOutput("count", tk.e(connection.t(r)));
                rsbcontext.pushItem();
                success = true;
                    break;
            }
        }
        // Without that entry the operation fails even though the call itself succeeded.
        if (!success)
            throw new sg("Unable to find the row count! Please make sure the custom RFC_READ_TABLE has been added correctly.");
    }

    /**
     * Returns an empty array, never null, for a missing or empty input; otherwise each piece that
     * tk.h gives for the "," separator is trimmed.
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
