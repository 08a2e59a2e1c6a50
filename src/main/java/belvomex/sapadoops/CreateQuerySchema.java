/*
 * Generates an RSB schema file that describes an SAP query, built from metadata that SAP returns
 * through callbacks. exec copies the inputs and connection settings into one item, then makes two
 * calls with this object as the callback. The first call collects the query's variant names; the
 * second collects one column per item. fireItem tells the two calls apart by currentCall, which
 * must be set before each call. After checking the requested variant against the collected list,
 * exec assembles the script text, writes it under a name derived from the table or query name, and
 * pushes one result item.
 */
package belvomex.sapadoops;

import XcoreXsapX10X5296.SapException;
import XcoreXsapX10X5296.Utils;

import java.util.Vector;

import belvomex.sap.RSBCallback;
import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBItem;
import belvomex.sap.RSBOperation;

public class CreateQuerySchema implements RSBCallback, RSBOperation {
    public String info() {
        StringBuffer b = new StringBuffer();
        b.append("<rsb:info                     \t" +
                "desc='Creates the schema for the tables at the location specified by the Location connection string property.'>");
        b.append("<input name='TableName'        " +
                "desc='The name of the table. If empty, the query is used.'/>");
        b.append("<input name='Query'           \t" +
                "desc='The name of the query to create the schemas for.' required='true'/>");
        b.append("<input name='UserGroup'        " +
                "desc='The user group the group is associated with.' required='true' />");
        b.append("<input name='QueryDescription' " +
                "desc='An optional description of the table.'/>");
        b.append("<input name='Variant'          " +
                "desc='The default variant to use when calling the query.'/>");
        b.append("<input name='Workspace'        " +
                "desc='The workspace for the query.' default='Global' values='Global,Local'/>");

        b.append("<output name='Result' \t\t\t    " +
                "desc='Returns Success or Failure.'/>");
        b.append("<output name='SchemaFile' \t\t  " +
                "desc='The generated schema file.'/>");
        b.append("<output name='Columns' \t\t    " +
                "desc='The number of columns found.'/>");

        b.append("</rsb:info>");

        return b.toString();
    }

    private RSBContext context;

    /**
     * These are filled by fireItem during the two calls. exec never clears them, so a second exec
     * on the same object would start with the earlier columns and variants.
     */
    private Vector columns = new Vector();
    private String variants = "";

    public void exec(RSBContext parContext) throws RSBException {
        this.context = parContext;
        RSBItem queryInfoItem = parContext.createItem();
        Utils.copyAttributes(parContext.getInputItem(), queryInfoItem, false);

        Connection.setupConnection(parContext, queryInfoItem);

        // query is required: a null value fails at the '*' check below. When TableName is empty,
        // the query name also names the schema.
        String query = parContext.getInput("query");
        String name = parContext.getInput("tablename");
        if (Utils.isEmpty(name)) {
            name = query;
        }

        String usergroup = parContext.getInput("usergroup");


        // A wildcard query is refused here, before any SAP call is made.
        if (query.indexOf("*") > -1) {

            throw new SapException(
                    "The query may not contain a '*' when creating a schema for the query!");
        }

        String location = Connection.getLocation(parContext);

        if (Utils.isEmpty(location)) {

            throw new SapException(
                    "To define new schemas, please set the Location connection string property. " +
                            "The Location is the folder where schema files are created.");
        }

        // currentCall is assigned before each call because fireItem uses it to decide whether an
        // item is a variant or a column. The variant list must be complete before the column loop
        // and the variant checks below.
        currentCall = "sapListQueries";
        parContext.call(currentCall, queryInfoItem, this);

        currentCall = "sapGetQueryInfo";
        parContext.call(currentCall, queryInfoItem, this);


        String description = context.getInput("QueryDescription");

        if (description == null || description.equals("")) {
            description = "The SAP query " + query;
        }

        String schemaName = Utils.toIdentifier(name);

        // At most one leading underscore is removed. The result serves as both the info title and
        // the base of the .rsd file name.
        if (schemaName.startsWith("_")) {
            schemaName = schemaName.substring(1);
        }

        String filename = schemaName + ".rsd";

        // This path is only reported in the outputs.
        String path = new java.io.File(location, filename).getPath();


        StringBuilder b = new StringBuilder();
        b.append("<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">\n\n");
        b.append("  <rsb:info title=\"" + schemaName + "\" description=\"" + escapeAttr(description) + ".\">\n\n");


        b.append("    <!--You may add to or remove from the columns below.-->\n");

        boolean blankLineBreak = false;

        // Columns whose fieldClass is output become read-only attr entries, and every other class
        // becomes an input, with one blank line written before the first input. A columnsize is
        // emitted only for a positive length, and a scale only for double columns.
        for (int i = 0; i < columns.size(); i++) {

            SchemaColumn column = (SchemaColumn) columns.elementAt(i);

            String columnSize = "";

            String other = "";

            if (column.columnSize > 0) {
                columnSize = " columnsize='" + column.columnSize + "'";
            }
            if (!Utils.isEmpty(column.inputIndex)) {
                other = " other='" + escapeAttr(column.inputIndex) + "'";
            }

            if (column.fieldClass.equals("output")) {

                String scale = "";

                if (column.getType().equals("double")) {

                    scale = " scale='" + column.decimals + "'";
                }
                b.append("    <attr name='" + column.name + "' " +
                        "xs:type='" + column.getType() + "'" +
                        columnSize +
                        scale +
                        other +
                        " description='" + escapeAttr(column.description.equals("") ? column.name : column.description) + "'" +
                        " readonly='true'/>\n");

            } else {

            if (!blankLineBreak) {
                b.append("\n");
                blankLineBreak = true;
            }
                b.append("    <input name='" + column.name + "' " +
                        "xs:type='" + column.getType() + "'" +
                        columnSize +
                        other +
                        " description='" + escapeAttr(column.description.equals("") ? column.name : column.description) + "'/>\n");
            }
        }

        String variant = "";

        // The variant is validated after the column text is built but before the write, so an
        // invalid variant leaves no file behind.
        if (!Utils.isEmpty(parContext.getInput("variant"))) {
            variant = Utils.clean(parContext.getInput("variant"));
        }

        //validate the variant passed in ...

        if (!Utils.isEmpty(variant) && Utils.isEmpty(variants)) {

            throw new SapException(
                    "A variant may not be specified for this query. There are no variants available for the query.");
        }

        // Wrapping both sides in commas makes each entry match exactly. With variants 'STD,AB',
        // variant 'A' is rejected because ',STD,AB,' does not contain ',A,'.
        if (!Utils.isEmpty(variant) && !("," + variants + ",").contains("," + variant + ",")) {

            throw new SapException(
                    "The specified variant is not available for this query. The available variants are: " +
                            Utils.formatList(variants) + ".");
        }

        // The Workspace default is whatever the caller passed; an unset Workspace ends up as
        // default='null'.
        b.append("    <input name='Workspace' xs:type='string' " +
                "description='The workspace to use when executing the query.' " +
                "values='Global,Local' " +
                "default='" + escapeAttr(parContext.getInput("Workspace")) + "'/>\n");

        // The values list offers every collected variant. A default is added only when a variant
        // was requested and passed the checks above.
        b.append("    <input name='Variant' xs:type='string' " +
                "description='The variant for the query.'" +
                " values='" + escapeAttr(variants) + "'" +
                (!Utils.isEmpty(variant) ?
                        " default='" +
                                escapeAttr(Utils.clean(parContext.getInput("variant"))) +
                                "'"
                        :
                        ""
                ) +
                "/>\n");

        b.append("    <input name='rows@next' xs:type='string' " +
                "description='This is a system column used to page through the results in SAP.'/>\n");

        b.append("  </rsb:info>\n\n");

        b.append("  <rsb:set attr=\"usergroup\" value=\"" + escapeAttr(usergroup) + "\"/>");

        b.append("  \n\n");

        // The generated GET body sets queryname, calls sapadoExecuteQuery and pushes each result
        // after mapping its attributes with the pattern '* = sap:*'.
        b.append("<rsb:script method='GET'>\n");
        b.append("  <rsb:set attr=\"queryname\" value=\"" + escapeAttr(query) + "\"/>\n");
        b.append("  <rsb:call op='sapadoExecuteQuery' out='outi'>\n");
        b.append("    <rsb:map from='outi' to='data' map='* = sap:*' />\n");
        b.append("    <rsb:push item='data'/>\n");
        b.append("  </rsb:call>\n");

        b.append("\n</rsb:script>\n\n\n");

        b.append("</rsb:script>");


        // Only the file name goes to Utils.writeFile; the schemafile output reports the path
        // joined with Location above.
        Utils.writeFile(context, b.toString(), filename, false);

        context.setOutput("result", "success");
        context.setOutput("schemafile", path);
        // The count includes input columns as well as output columns.
        context.setOutput("columns", columns.size() + "");
        context.pushItem("Schema: " + name + ".rsd", "The schema " + path + " was created.");

    }

    private String currentCall = "";

    /**
     * Escapes the five XML special characters, e.g. "a<b" becomes "a&lt;b". A null value becomes
     * the text "null".
     */
    private static String escapeAttr(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Called once for each item SAP returns. During sapListQueries, each item contributes one
     * cleaned variant name, joined by commas, so items STD then Q1 give 'STD,Q1'. Any other call
     * is treated as column metadata.
     */
    public void fireItem(RSBItem item)
            throws RSBException {

        if (currentCall.equals("sapListQueries")) {

            if (variants.length() > 0) {
                variants += "," + Utils.clean(item.getAttr("sap:variant"));
            } else {
                variants = Utils.clean(item.getAttr("sap:variant"));
            }
        } else {

            SchemaColumn column = new SchemaColumn();

            column.description = item.getAttr("sap:fielddescription");
            column.fieldClass = item.getAttr("sap:fieldclass");
            column.inputIndex = item.getAttr("sap:fieldinputindex");

            // The API name is preferred over the field name when present, and either one is turned
            // into an identifier for the schema.
            if (!Utils.isEmpty(item.getAttr("sap:fieldapiname"))) {
                column.name = Utils.toIdentifier(item.getAttr("sap:fieldapiname"));
            } else {
                column.name = Utils.toIdentifier(item.getAttr("sap:fieldname"));
            }

            column.setType(item.getAttr("sap:fieldtype"));

            // Decimals and length stay 0 when SAP leaves them empty, and a length of 0 suppresses
            // the columnsize attribute.
            if (!Utils.isEmpty(item.getAttr("sap:fielddecimals"))) {
                column.decimals = Utils.toInt(item.getAttr("sap:fielddecimals"));
            }

            if (!Utils.isEmpty(item.getAttr("sap:fieldlength"))) {
                column.columnSize = Utils.toInt(item.getAttr("sap:fieldlength"));
            }

            columns.add(column);
        }
    }

    /**
     * Holds one column as read from SAP. Unlike ColumnInfo, it maps its type once, when setType is
     * called.
     */
    class SchemaColumn {
        private String type = "";

        public String description = "";

        public String name = "";

        public String fieldClass = "";

        public String inputIndex = "";

        public int columnSize = 0;

        public int decimals = 0;

        public SchemaColumn() {
        }

        public String getType()
                throws RSBException {
            return type;
        }

        public void setType(String sapType)
                throws RSBException {
            type = mapType(sapType);
        }

        /**
         * Matches the SAP field type case-insensitively. date and time keep their names, integer
         * stays integer, packeddecimal and float become double, and anything else becomes string.
         * A non-null type is expected.
         */
        private String mapType(String sapType) throws RSBException {

            String belvomexType = "";

            sapType = sapType.toLowerCase();

            if (sapType.equals("date"))
                belvomexType = "date";
            else if (sapType.equals("time"))
                belvomexType = "time";
            else if (sapType.equals("integer"))
                belvomexType = "integer";
            else if (sapType.equals("packeddecimal") || sapType.equals("float"))
                belvomexType = "double";
            else
                belvomexType = "string";

            return belvomexType;
        }
    }


}
