package belvomex.sapadoops;

import sapcore.CoreException;
import sapcore.CoreUtils;

import java.io.File;
import java.util.Vector;

import belvomex.sap.RSBCallback;
import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBItem;
import belvomex.sap.RSBLanguageService;
import belvomex.sap.RSBOperation;

/**
 * Builds an .rsd schema script for one table from the DDIF_FIELDINFO_GET field list. The columns
 * are collected by fireItem while that call runs.
 */
public class CreateSchema extends Core implements RSBCallback, RSBOperation {

	private RSBContext m_oContext;
	private Vector m_oColumns = new Vector();
	private int currentRow = 0;
	private boolean schemaCreated = false;

	public String info() {
		StringBuffer oBuffer = new StringBuffer();
		oBuffer.append("<rsb:info" + "                     	desc='Creates the schema for the tables at the location specified by the Location connection string property.'>");

		oBuffer.append("<input name='Table'           	desc='The name of the table to create the schemas for.' />");
		oBuffer.append("<input name='TableDescription' desc='An optional description of the table.'/>");
		oBuffer.append("<output name='Result' 			  desc='Returns Success or Failure.'/>");
		oBuffer.append("<output name='SchemaFile' 		desc='The generated schema file.'/>");
		oBuffer.append("<output name='Columns' 		  desc='The number of columns found.'/>");

		oBuffer.append("</rsb:info>");
		return oBuffer.toString();

	}

	@SuppressWarnings("unchecked")
	public void exec(RSBContext oContext) throws RSBException {

		m_oContext = oContext;

		RSBItem oCallItem = oContext.createItem();
		CoreUtils.copyAttributes(oContext.getInputItem(), oCallItem, false);

		Connection.setupConnection(oContext, oCallItem);

		//add table name to the call item.
		String tableName = oContext.getInput("table");
		oCallItem.setAttr("param:tabname", tableName);

		oCallItem.setAttr("function", "DDIF_FIELDINFO_GET");

		m_oColumns = new Vector(); //clear current columns so we don't double up.
		RSBItem oConnectionItem = ((RSBLanguageService) m_oContext.getService("language.service")).getItem("_connection");
		String location = oConnectionItem.getAttr("location");
		// The location is checked before the remote call, so a missing folder fails without
		// contacting SAP.
		if(CoreUtils.isNullOrEmpty(location)) {
			throw new CoreException("Please set the Location connection string property. The Location is the folder where schema files are created and it must be specified to define new schemas.");
		}

		//Call the function and get columns.
		oContext.call("sapFunctionCall", oCallItem, this);

		//write schema.
		String description = m_oContext.getInput("TableDescription");
		if(description == null || description.equals("")) {
			description = "The SAP table " + tableName;
		}

		// Ensures the folder and file name join cleanly, e.g. "/data" becomes "/data/MARA.rsd"
		// where the separator is "/".
		if(!location.endsWith(File.separator)) {
			location += File.separator;
		}
		String fileName = CoreUtils.toFileName(tableName);
		// Only one leading underscore is dropped. The result is used both as the file name and as
		// the schema title.
		if(fileName.startsWith("_")) {
			fileName = fileName.substring(1);
		}
		String schemaFile = fileName + ".rsd";
		// fileLocation is used only for the outputs. writeFile below is given just the bare
		// schemaFile name.
		String fileLocation = location + schemaFile;

		// a custom read table function sizes columns by their output length.
		boolean streaming = false;
		// An empty setting or RFC_READ_TABLE leaves streaming off, so column sizes come from
		// INTLEN and LENG.
		if(!CoreUtils.isNullOrEmpty(oConnectionItem.getAttr("readtablefunction")) && !oConnectionItem.getAttr("readtablefunction").equals("RFC_READ_TABLE")) {
			streaming = true;
		}

		StringBuilder sSchema = new StringBuilder();
		sSchema.append("<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">\n\n");
		sSchema.append("  <rsb:info title=\"" + xmlAttr(fileName) + "\" description=\"" + xmlAttr(description) + ".\">\n\n");

		String columnSize = "";
		boolean addedPager = false;
		// Key columns get key='true'. The rows@next input is written once, just before the first
		// column that is not a key.
		for(int i=0; i < m_oColumns.size(); i++) {

			String primKey = "";

			ColumnInfo oInfo = (ColumnInfo)m_oColumns.elementAt(i);
			int size = oInfo.size;

			// With streaming, every type except s and b uses OUTPUTLEN. Otherwise C and N use LENG
			// and all others keep INTLEN, e.g. C with LENG 10 and INTLEN 20 gives 10.
			if(streaming && !oInfo.abapType.equals("s") && !oInfo.abapType.equals("b")) {
				size = oInfo.outputLength;
			} else {
				if(oInfo.abapType.equals("C") || oInfo.abapType.equals("N")) {
					size = oInfo.precision;
				}
			}

			// columnSize opens with a quote that closes xs:type and leaves its own last value open
			// for the next fragment, e.g. "' columnsize='10" yields xs:type='string'
			// columnsize='10'.
			if(oInfo.getType() == "string") {
				columnSize = "' columnsize='" + size;
			} else if("int".equals(oInfo.getType()) || "double".equals(oInfo.getType()) || "decimal".equals(oInfo.getType())) {
				columnSize = "' columnsize='" + size + "' scale='" + oInfo.getScale();
			} else {
				columnSize = "";
			}

			if(oInfo.key) {
				primKey = "' key='true";
			} else {
				if(!addedPager) {
					sSchema.append("    <input name='rows@next' xs:type='string' description='This is a system column used to page through the results in SAP.'/>\n\n\n");
					sSchema.append("    <!--You may add to or remove from the columns below.-->\n");
					addedPager = true;
				}
			}


			// Only columns that are not keys get an initial value; keys keep the empty string.
			String initialValue = "";
			if(!oInfo.key) {
				if(oInfo.typeName.equals("QUAN") || oInfo.typeName.equals("DEC"))  {
					//decimal or quantity of 0 with correct scale.
					initialValue = "0";
					// The scale sets the zero digits after the point, e.g. scale 3 gives "0.000"
					// and scale 0 gives "0".
					for(int b=0; b < oInfo.getScale(); b++) {
						if(b==0 ) {
							initialValue += "."; //decimal point
						}
						initialValue += "0";
					}
				} else if(oInfo.getType().equals("int")) {
					initialValue += "0";
				} else if(oInfo.typeName.equals("TIMS")) {
					initialValue = "000000";
				} else if(oInfo.typeName.equals("DATS")) {
					initialValue = "00000000";
				} else if(oInfo.abapType.equals("N") || oInfo.abapType.equals("P") || oInfo.abapType.equals("N") || oInfo.abapType.equals("X") || oInfo.abapType.equals("D") || oInfo.abapType.equals("T")) {

					// Zero-filled to LENG, or to OUTPUTLEN when streaming, e.g. LENG 4 gives
					// "0000". A length of 0 leaves the value empty.
					int len = oInfo.precision;
					if(streaming) {
						len = oInfo.outputLength;
					}
					for(int b=0; b < len; b++) {
						initialValue += "0";
					}
				} else if(oInfo.abapType.equals("C")) {
					//character filled with spaces up to the length.
					int len = oInfo.precision;
					// Under streaming the padding uses OUTPUTLEN rather than LENG.
					if(streaming) {
						len = oInfo.outputLength;
					}
					for(int b=0; b < len; b++) {
						initialValue += " ";
					}
				} else if(oInfo.abapType.equals("F")) {
					//float.
					initialValue = "0.000000000E+00";
				}
			}

			// Like columnSize, this opens with a quote and leaves initialValue open; the closing
			// "'/>" at the end of the attr line completes it.
			String otherProps = "' other:datatype='" + oInfo.typeName + "' other:abaptype='" + oInfo.abapType + "' other:leng='" + oInfo.precision + "' other:outputlen='" + oInfo.outputLength + "' other:initialvalue='" + initialValue;

			// originalName is set only when FIELDNAME had to be cleaned. The description falls back
			// to the column name when FIELDTEXT is empty.
			if(oInfo.originalName == null) {
				sSchema.append("    <attr name='" + oInfo.name + "' xs:type='" + oInfo.getType() + columnSize + primKey + "' description='" + xmlAttr(oInfo.description.equals("") ? oInfo.name : oInfo.description) + "' readonly='true" + otherProps + "'/>\n");
			} else {
				sSchema.append("    <attr name='" + oInfo.name + "' xs:type='" + oInfo.getType() + columnSize + primKey + "' description='" + xmlAttr(oInfo.description.equals("") ? oInfo.name : oInfo.description) + "' properties='" + xmlAttr(oInfo.originalName) + "' readonly='true" + otherProps + "'/>\n");
			}

		}


		// Guarantees rows@next is present even when there are no columns or every column is a
		// key.
		if(!addedPager) {
			sSchema.append("    <input name='rows@next' xs:type='string' description='This is a system column used to page through the results in SAP.'/>\n");
		}

		//close schema.
		sSchema.append("  </rsb:info>\n\n\n\n");


		// The GET method sets the table and pushes each row returned by sapadoRFCGetTable.
		sSchema.append("<rsb:script method='GET'>\n  <rsb:set attr='table' value='" + xmlAttr(tableName) + "'/>\n");
		sSchema.append("  <rsb:call op='sapadoRFCGetTable'>\n");
		sSchema.append("    <rsb:push/>\n");
		sSchema.append("  </rsb:call>\n");
		sSchema.append("\n</rsb:script>\n\n\n"); // End the METHOD script.


		sSchema.append("</rsb:script>");

		CoreUtils.writeFile(m_oContext, sSchema.toString(), schemaFile, false);


		m_oContext.setOutput("result", "success");
		m_oContext.setOutput("schemafile", fileLocation);
		// Counts every collected entry, including any that getColumnInfo created but no field ever
		// filled.
		m_oContext.setOutput("columns", m_oColumns.size() + "");
		m_oContext.pushItem("Schema: " + tableName  + ".rsd", "The schema " + fileLocation + " was created.");




	}

	// on foreach column detail.
	public void fireItem(RSBItem oItem) throws RSBException {

		// Only DFIES_TAB items carry field details. sap:row names the DFIES row that the
		// name/value pairs belong to, and currentRow tracks it as the index into m_oColumns.
		if(!CoreUtils.isNullOrEmpty(oItem.getAttr("sap:table")) && "DFIES_TAB".equals(oItem.getAttr("sap:table"))) {


			for(int i=0; i < oItem.getAttrCount("sap:name"); i++) {

				//Check to see if we moved to a new row.
				if(CoreUtils.parseInt(oItem.getAttr("sap:row")) == currentRow) {
					if("FIELDNAME".equals(oItem.getAttr("sap:name",i))) {
						//column name.

						ColumnInfo column = getColumnInfo(currentRow);
						String columnName = oItem.getAttr("sap:value",i);

						// replace invalid column names, record the name for future replacement
						String cleanedName = validName(columnName);
						String properties = null;
						// If validName changed nothing, originalName stays null and the attr line gets
						// no properties attribute.
						if(!columnName.equals(cleanedName)) {
							properties = columnName;
						}
						column.name = cleanedName;
						column.originalName = properties;

					}
					if("INTLEN".equals(oItem.getAttr("sap:name",i))) {
						//size.
						ColumnInfo column = getColumnInfo(currentRow);
						column.size = CoreUtils.parseInt(oItem.getAttr("sap:value",i));

					}
					if("LENG".equals(oItem.getAttr("sap:name",i))) {
						//precision.
						ColumnInfo column = getColumnInfo(currentRow);
						column.precision = CoreUtils.parseInt(oItem.getAttr("sap:value",i));

					}
					if("OUTPUTLEN".equals(oItem.getAttr("sap:name",i))) {
						//output length.
						ColumnInfo column = getColumnInfo(currentRow);
						column.outputLength = CoreUtils.parseInt(oItem.getAttr("sap:value",i));

					}
					if("INTTYPE".equals(oItem.getAttr("sap:name",i))) {
						//abaptype.
						ColumnInfo column = getColumnInfo(currentRow);
						column.abapType = oItem.getAttr("sap:value",i);

					}
					if("DATATYPE".equals(oItem.getAttr("sap:name",i))) {
						//datatype.
						ColumnInfo column = getColumnInfo(currentRow);
						column.typeName = oItem.getAttr("sap:value",i);

					}
					if("FIELDTEXT".equals(oItem.getAttr("sap:name",i))) {
						//field text.
						ColumnInfo column = getColumnInfo(currentRow);
						column.description = oItem.getAttr("sap:value",i);
					}
					if("DECIMALS".equals(oItem.getAttr("sap:name",i))) {
						//decimals.
						ColumnInfo column = getColumnInfo(currentRow);
						column.decimalsText = oItem.getAttr("sap:value",i);
					}
					if("KEYFLAG".equals(oItem.getAttr("sap:name",i))) {
						//key flag.
						ColumnInfo column = getColumnInfo(currentRow);
						// Only "X" sets key, and the schema then writes key='true'.
						if(oItem.getAttr("sap:value",i).equals("X")) {
							column.key = true;
						} else {
							column.key = false;
						}
					}

					// Store the current row.
				} else {
					currentRow = CoreUtils.parseInt(oItem.getAttr("sap:row"));
				}


			}


		}


	}

	/**
	 * Escapes all five XML special characters, so values can sit in single- or double-quoted
	 * attributes, e.g. "A&B" becomes "A&amp;B". String.valueOf turns null into "null".
	 */
	private static String xmlAttr(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the column for row, or appends a new one when row is past the end. The new entry
	 * lands at index size(), not at row, so rows must arrive in order from 0 to line up.
	 */
	private ColumnInfo getColumnInfo(int row) {
		if(m_oColumns.size() > row ) {
			return (ColumnInfo)m_oColumns.elementAt(row);
		} else {
			ColumnInfo oNew = new ColumnInfo();
			m_oColumns.add(oNew);
			return oNew;
		}
	}

}
