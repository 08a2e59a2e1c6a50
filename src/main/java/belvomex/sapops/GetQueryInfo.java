/*
 * Lists the fields of a stored query, merging its output columns and its selection criteria into
 * one list of QueryField entries. exec connects, sets workspace, query name and user group, and
 * calls bV() before reading field metadata. Output columns are added first and indexed by name in
 * a Hashtable, so a criterion with the same name updates that entry instead of adding a new one.
 * Every exception is rethrown as sg, and connector.bR() runs in finally.
 */
package belvomex.sapops;

import XcoreXsapX10X5296.etb;
import XcoreXsapX10X5296.sg;
import XcoreXsapX10X5296.tk;

import java.util.Hashtable;
import java.util.Vector;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBOperation;

/**
 * GetQueryInfo Class.
 * This class is an implementation of the RSBOperation interface.
 * <p>
 * 
 * @see RSBOperation
 */
public class GetQueryInfo extends SapQueryBase implements RSBOperation
{
	/**
	 * @see RSBOperation
	 */
	public String info()
	{
		return "<rsb:info desc='Get columns and data from a table.'>" + NAMESPACE_XML
			+ CONNECTION_INPUTS + PROXY_INPUTS + FIREWALL_INPUTS + 
			"<input name='charset' desc='The system code page used for Unicode to Multibyte translations. For example, utf-8.' />" + etb.u + 
			"<input name='usergroup' desc='The user group to return queries for.' required='true' />" + 
			"<input name='query' desc='The name of the query.' required='true'/>" +
			"<input name='workspace' desc='The workspace to use when executing the query.' values='Global,Local' default='Global'/>" +
			"<output name='queryname' desc='The name of the query.'/>" +
			"<output name='usergroup' desc='The user group the query is associated with.'/>" +
			"<output name='variant' desc='The variant associated with the query.'/>" +
			"</rsb:info>";
	}

	/**
	 * Executes the RSBOperation.
	 * 
	 * @param context The execution context for the RSBOperation.
	 */
	public void exec(RSBContext context) throws RSBException
	{
		try 
		{			
			// Make the connection.
			connect(context);
			// userGroup goes to P() and the query input to b(). Empty (by tk.r) or "global"
			// workspace gives E(1), "local" gives E(0), and any other value calls neither.
			String userGroup = context.getInput("usergroup");
			// Workspace.
			if (tk.r(context.getInput("workspace")))
			{
				connector.E(1);
			}
			else if (context.getInput("workspace").toLowerCase().equals("global"))
			{
				connector.E(1);
			}
			else if (context.getInput("workspace").toLowerCase().equals("local"))
			{
				connector.E(0);
			}

			// Get the query.
			connector.b(context.getInput("query"));
			connector.P(userGroup);
			// Retrieve the data.
			connector.bV();
			
			// Create the list.
			Vector outputs = new Vector();
			// Maps a field name to its position in outputs; a repeated output name overwrites the
			// earlier position. Selection-only fields are never added here, so repeated criterion
			// names each become separate entries.
			Hashtable outputFields = new Hashtable();
			for (int i=0;i<connector.c();i++)
			{
				String type = getType(connector.f(i));
				QueryField qi = new QueryField();
				qi.name = connector.e(i);
				qi.type = type;
				qi.description = connector.c(i);
				qi.decimals = connector.b(i);
				qi.inputIndex = "";
				qi.length = connector.d(i);
				qi.kind = "output";
				outputFields.put(qi.name, i);
				outputs.add(qi);
			}
			for (int i=0;i<connector.X();i++)
			{
				// Check the output field.
				QueryField qi = new QueryField();
				// r(i) selects criterion i, so ab(), ac(), aa(), Y(), ae() and ad() read its
				// metadata.
				connector.r(i);
				// If the field already exists, update the other fields.
				if (outputFields.containsKey(connector.ab()))
				{
					// The stored position is an Integer, which is turned into text and parsed back
					// through tk.o to index outputs.
					QueryField outputField = (QueryField)outputs.elementAt(tk.o("" + outputFields.get(connector.ab())));					
					outputField.inputIndex = "" + connector.ac();
					// The criterion's description replaces the output's only when tk.r is false
					// for the criterion's text and true for the output's own.
					if (!tk.r(connector.aa()) && tk.r(outputField.description))
					{
						outputField.description = connector.aa();
					}
				}
				else
				{
					String type = getType(connector.Y());
					qi.name = connector.ab();
					qi.apiName = connector.ae();
					qi.description = connector.aa();
					qi.type = type;
					qi.inputIndex = "" + connector.ac();
					qi.length = connector.ad();
					qi.kind = "input";
					outputs.add(qi);
				}
			}
			// Collect the names.
			for (int i=0;i<outputs.size();i++)
			{
				QueryField qi = (QueryField)outputs.elementAt(i);
				// Entries for which tk.r(name) is true are skipped. Output entries keep apiName ""
				// and input entries keep decimals 0, so those print as empty and "0".
				if (!tk.r(qi.name))
				{
					context.setOutput("fieldclass", qi.kind);
					context.setOutput("fieldname", qi.name);
					context.setOutput("fieldapiname", qi.apiName);
					context.setOutput("fielddescription", qi.description);
					context.setOutput("fieldtype", qi.type);
					context.setOutput("fieldinputindex", qi.inputIndex);
					context.setOutput("fielddecimals", "" + qi.decimals);
					context.setOutput("fieldlength", "" + qi.length);
					context.pushItem();	
				}
			}
		}
		catch (Exception ex)
		{
			String requestMessage = ex.getMessage();
			// Every exception ends up as sg. With hasError set and rfcurl given, the message
			// carries errorCode and errorMessage; otherwise it is the original message, which may
			// be null.
			if (hasError && !tk.r(context.getInput("rfcurl")))
			{
				throw new sg("ERROR[" + errorCode + "]" + errorMessage);
			}
			else			
			{
				throw new sg(requestMessage);
			}
		}
		finally
		{
			// Cleanup.
			this.connector.bR();
		}
	}	
	
	/**
	 * Mutable metadata for one query field. kind is "output" or "input", and inputIndex stays
	 * empty for an output column that no criterion matched.
	 */
	class QueryField
	{
		public String type = "";
		public String description = "";
		public String apiName = "";		
		public String name = "";
		public String kind = "";
		public String inputIndex = "";
		public int length = 0;		
		public int decimals = 0;		
	}
}
