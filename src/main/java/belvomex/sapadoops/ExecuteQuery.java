/*
 * Runs a saved query through sapExecuteQuery, filling its selection parameters from the _query
 * item of the language service. exec first calls buildInputMap, which lists the table's columns
 * through sapadoGetTableColumns and maps each name to its "other" value. Query columns found in
 * that map become selection parameters, and a column named variant sets the variant. A row limit
 * is then worked out, and the result records buffered by fireItem are pushed to the client by
 * pushStoredProc.
 */
package belvomex.sapadoops;

import sapcore.ResultItem;
import sapcore.CoreUtils;
import sapcore.Record;

import java.util.Hashtable;
import java.util.Vector;

import belvomex.sap.RSBCallback;
import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBItem;
import belvomex.sap.RSBLanguageService;
import belvomex.sap.RSBOperation;
import belvomex.sap.RSBUtils;

public class ExecuteQuery implements RSBCallback, RSBOperation {

	private RSBContext m_oContext;
	private Vector m_vResults = new Vector();
	/**
	 * Maps column_name to its non-empty "other" value from the column listing; rebuilt on each
	 * buildInputMap call.
	 */
	private Hashtable paramIndexByColumn = new Hashtable();

	public String info() {
		StringBuffer oBuffer = new StringBuffer();
		oBuffer.append("<rsb:info" + "                     	desc='Executes a query.'>");

		oBuffer.append("<input name='UserGroup'        desc='The user group the group is associated with.' required='true' />");
		oBuffer.append("<input name='QueryName'        desc='The user group the group is associated with.' required='true' />");
		oBuffer.append("<output name='*' 			        desc='Output may vary depending on the query being executed.'/>");

		oBuffer.append("</rsb:info>");
		return oBuffer.toString();
	}

	@SuppressWarnings("unchecked")
	public void exec(RSBContext oContext) throws RSBException {

		m_oContext = oContext;

		RSBItem oCallItem = oContext.createItem();
		copyFromInput(oContext, oCallItem);

		Connection.setupConnection(oContext, oCallItem);

		// Must run before the selection loop, which only turns columns present in
		// paramIndexByColumn into parameters.
		buildInputMap();

		RSBItem oQueryInfo = ((RSBLanguageService) m_oContext.getService("language.service")).getItem("_query");

		//load sap query columns and values for sap "constant" values.
		String[] columns = CoreUtils.split(oQueryInfo.getAttr("SAPQueryColumns"), "\r\n");
		// The three lists are matched by position, so operators and values need at least as many
		// lines as columns, or indexing throws.
		String[] operators = CoreUtils.split(oQueryInfo.getAttr("SAPQueryOperators"), "\r\n");
		String[] values = CoreUtils.split(oQueryInfo.getAttr("SAPQueryValues"), "\r\n");
		String clearValues = oQueryInfo.getAttr("SAPClearQueryInfo");


		//loop through and set all selection/variant info.

		for(int i=0; i < columns.length; i++) {
			String column = columns[i];

			if(paramIndexByColumn.containsKey(column)) {	

				String index = (String)paramIndexByColumn.get(column);

				String condition = getOperator(operators[i]);
				String value = values[i];

				oCallItem.setAttr("paramindex#", index);	

				// Upper and lower limit both take the one value. The range option holds the
				// two-letter code from getOperator, e.g. ">=" gives GE.
				oCallItem.setAttr("paramupperlimit#", value);	
				oCallItem.setAttr("paramlowerlimit#", value);
				oCallItem.setAttr("paramrangeoption#", condition);
				oCallItem.setAttr("paramname#", column);

			} else if(column.toLowerCase().equals("variant")) {
				// Matched without regard to case, so Variant or VARIANT also sets the variant
				// attribute.
				oCallItem.setAttr("variant", values[i]);
			}

		}


		//set limit.
		int iLimit = 1000;
		// The default is 1000 rows. A positive max rows setting replaces it, while zero or a
		// negative value gives -1, which sends no limit; e.g. "0" yields -1.
		if(!CoreUtils.isNullOrEmpty(Connection.getMaxRows(oContext))) {
			if(RSBUtils.getAsInt(Connection.getMaxRows(oContext)) > 0)
				iLimit =RSBUtils.getAsInt(Connection.getMaxRows(oContext));
			else
				iLimit = -1;
		}

		// A non-empty limit on the query overrides both; e.g. max rows 500 with a query limit of
		// 50 sends 50.
		if(oQueryInfo.getAttr("limit") != null && !oQueryInfo.getAttr("limit").equals("")) {

			iLimit = RSBUtils.getAsInt(oQueryInfo.getAttr("limit"));

		}

		// Zero or a negative value means no limit attribute is sent at all.
		if(iLimit > 0) {
			oCallItem.setAttr("limit", iLimit + "");
		}
		// buildInputMap left the column listing's records in m_vResults, and clearing here keeps
		// them from being pushed as query results.
		m_vResults.clear();


		oContext.call("sapExecuteQuery", oCallItem, this);

		pushStoredProc();

	}

	protected void copyFromInput(RSBContext oContext, RSBItem oCallItem) throws RSBException {

		String[] inputs = oContext.getInputItem().listAttrs();
		for(int i=0; i < inputs.length; i++) {
			oCallItem.setAttr(inputs[i], oContext.getInput(inputs[i]));
		}

	}

	//Open up the query and build the map of available columns
	@SuppressWarnings("unchecked")
	public void buildInputMap() throws RSBException {

		// Emptied so only records from the coming column call are mapped and stale column entries
		// are dropped.
		m_vResults.clear();
		paramIndexByColumn.clear();

		RSBItem oQueryInfo = ((RSBLanguageService) m_oContext.getService("language.service")).getItem("_query");

		//call the op to populate cols.
		RSBItem oColItem = m_oContext.createItem();
		oColItem.setAttr("query:table", oQueryInfo.getAttr("table"));
		oColItem.setAttr("sysresults", "FALSE");

		oColItem.setAttr("connectionobject", Connection.getConnectionHashcode(m_oContext));

		//show pseudocolumns.
		oColItem.setAttr("listpseudocolumns", "TRUE");

		//call to get columns into the map.
		m_oContext.call("sapadoGetTableColumns", oColItem, this);


		//map each column to its "other" property.
		for(int i=0; i < m_vResults.size(); i++) {
			Record rsResult = (Record)m_vResults.get(i);
			String column = rsResult.getValue("column_name");
			String other = rsResult.getValue("other");

			// skip columns that don't have an "other" property.
			if(CoreUtils.isNullOrEmpty(other)) {
				continue;
			}

			paramIndexByColumn.put(column, other);

		}


	}
	/**
	 * Turns a comparison symbol or keyword into a two-letter range option. Anything unrecognised
	 * falls back to EQ, e.g. "<>" gives EQ. op must not be null, since equals is called on it.
	 */
	public String getOperator(String op) {
		String returnOperator = "EQ";
		if(op.equals("=")) {
			returnOperator = "EQ";
		} else if(op.equals("!=")) {
			returnOperator = "NE";
		} else if(op.equals("<")) {
			returnOperator = "LT";
		} else if(op.equals(">")) {
			returnOperator = "GT";
		} else if(op.equals(">=")) {
			returnOperator = "GE";
		} else if(op.equals("<=")) {
			returnOperator = "LE";
		} else if(op.equals("LIKE")) {
			returnOperator = "CP";
		} else if(op.equals("NOTLIKE")) {
			returnOperator = "NP";
		} else if(op.equals("BETWEEN")) {
			returnOperator = "BT";
		} else if(op.equals("NOTBETWEEN")) {
			returnOperator = "NB";
		}
		return returnOperator;
	}

	public void pushStoredProc() throws RSBException {
		for (int i = 0; i < m_vResults.size(); i++) {
			Record rsResults = (Record) m_vResults.get(i);

			((ResultItem)m_oContext.getOutputItem()).getRecord().setValues(rsResults.getValues());

			// fire results up to the client.
			m_oContext.pushItem();
		}
	}

	public void fireItem(RSBItem oItem) throws RSBException {
		ResultItem bItem = (ResultItem)oItem;

		Record rsResults = bItem.getRecord();

		m_vResults.add(rsResults);

	}

}
