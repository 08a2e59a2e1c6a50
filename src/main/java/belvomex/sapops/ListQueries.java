/*
 * Lists SAP queries matching a query-name pattern and a user-group pattern in a chosen workspace.
 * It pushes one item per match with the query's name, user group and variant. exec() connects and
 * picks the workspace, then passes both patterns to the shared connector and calls bZ(). It then
 * reads the results by index, and connector.bR() runs in the finally block whether or not the
 * lookup succeeded.
 */
package belvomex.sapops;

import XcoreXsapX10X5296.etb;
import XcoreXsapX10X5296.sg;
import XcoreXsapX10X5296.tk;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBOperation;

public class ListQueries extends SapQueryBase implements RSBOperation {
    /**
     * Unlike the table operations, no verbosity input is declared; query and usergroup default to
     * * and workspace to Global.
     */
    public String info() {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("<rsb:info desc='Get columns and data from a table.'>");
        stringbuffer.append(NAMESPACE_XML);
        stringbuffer.append(CONNECTION_INPUTS);
        stringbuffer.append(PROXY_INPUTS);
        stringbuffer.append(FIREWALL_INPUTS);
        stringbuffer.append("<input name='charset' desc='The system code page used for Unicode to Multibyte translations. For example, utf-8.' />");
        stringbuffer.append(etb.u);
        stringbuffer.append("<input name='query' desc='The name of the query to return results for. The wildcard * character may be used.' default='*' />");
        stringbuffer.append("<input name='usergroup' desc='The user group to return queries for. The wildcard * character may be used.' default='*' />");
        stringbuffer.append("<input name='workspace' desc='The workspace to use when executing the query.' values='Global,Local' default='Global'/>");
        stringbuffer.append("<output name='queryname' desc='The name of the query.'/>");
        stringbuffer.append("<output name='usergroup' desc='The user group the query is associated with.'/>");
        stringbuffer.append("<output name='variant' desc='The variant associated with the query.'/>");
        stringbuffer.append("</rsb:info>");
        return stringbuffer.toString();
    }


    public void exec(RSBContext rsbcontext)
            throws RSBException {
        try {
            this.connect(rsbcontext);

            // Retrieve the queries.
            String usergroup = "*";
            // Both patterns fall back to "*" when tk.r flags the matching input.
            String query = "*";
            if (!tk.r(rsbcontext.getInput("usergroup")))
                usergroup = rsbcontext.getInput("usergroup");
            if (!tk.r(rsbcontext.getInput("query")))
                query = rsbcontext.getInput("query");
            // workspace is compared case-insensitively: missing or Global gives E(1), Local gives
            // E(0), and any other value leaves E uncalled.
            if (tk.r(rsbcontext.getInput("workspace")))
                connector.E(1);
            else {
                if (rsbcontext.getInput("workspace").toLowerCase().equals("global"))
                    connector.E(1);
                else {
                    if (rsbcontext.getInput("workspace").toLowerCase().equals("local"))
                        connector.E(0);
                }
            }

            // Set the inputs...
            connector.P(usergroup);
            connector.b(query);
            // bZ() is called only after both patterns are set, and d() is read afterwards as the
            // result count.
            connector.bZ();
            // Result i takes its name, user group and variant from g(i), h(i) and i(i); when d()
            // is 0 no item is pushed.
            for (int i = 0; i < connector.d(); i++) {
                rsbcontext.setOutput("queryname", connector.g(i));
                rsbcontext.setOutput("usergroup", connector.h(i));
                rsbcontext.setOutput("variant", connector.i(i));
                rsbcontext.pushItem();
            }
        } catch (Exception ex) {
            String msg = ex.getMessage();
            // hasError, not failed, selects the stored error here, and the text is built as
            // "ERROR[" with no space, unlike the table operations.
            if (hasError && !tk.r(rsbcontext.getInput("rfcurl")))
                throw new sg("ERROR[" + errorCode + "]" + errorMessage);
            throw new sg(msg);
        } finally {
            // bR() on the connector runs whether the lookup succeeded or threw.
            connector.bR();
        }
    }

    /**
     * A missing or empty input gives an empty array, never null; otherwise each piece tk.h yields
     * for "," is trimmed.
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
