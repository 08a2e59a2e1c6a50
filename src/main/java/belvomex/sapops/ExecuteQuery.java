/*
 * Runs a stored query through the connector inherited from SapQueryBase and returns one item per
 * result row, with one output per column. exec connects, chooses the workspace, sets the query
 * name and user group, and calls bV(). It then applies the limit, each selection criterion and an
 * optional variant before bT() runs the query, and rows are read back by index. The criteria
 * arrive as five parallel indexed input lists whose counts must match. Errors are rethrown as sg,
 * except that a message containing NO_DATA_SELECTED is swallowed so the call ends with no items;
 * connector.bR() runs in finally on every path.
 */
package belvomex.sapops;

import XcoreXsapX10X5296.etb;
import XcoreXsapX10X5296.sg;
import XcoreXsapX10X5296.tk;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBOperation;

/**
 * ExecuteQuery Class.
 * This class is an implementation of the RSBOperation interface.
 * <p>
 * 
 * @see RSBOperation
 */
public class ExecuteQuery extends SapQueryBase implements RSBOperation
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
			"<input name='queryname' desc='The name of the query.' required='true'/>" +
			"<input name='variant' desc='Variant value for the query.'/>" +
			"<input name='workspace' desc='The workspace to use when executing the query.' values='Global,Local' default='Global'/>" +
			"<input name='limit' desc='The maximum number of results to return.' default='100'/>" +
			"<input name='paramindex#' desc='The index for the entered parameter.' />" +			
			"<input name='paramupperlimit#' desc='The upper limit for the entered parameter.'/>" +
			"<input name='paramlowerlimit#' desc='The lower limit for the entered parameter.'/>" +
			"<input name='paramrangeoption#' desc='The range option to use for the entered parameter.' values='EQ,NE,GT,LT,GE,LE,BT,NB,CP,NP'/>" +
			"<input name='paramname#' desc='The name for the entered parameter.'/>" +
			"<output name='*' desc='The output column names will vary for each query.'/>" +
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
			// Connect.
			connect(context);
			// userGroup is passed to P(); the queryname input goes to b().
			String userGroup = context.getInput("usergroup");
			// Workspace.
			if (tk.r(context.getInput("workspace")))
			{
				// When tk.r returns true for the workspace input, E(1) is used, the same as
				// "global". A value matching neither global nor local (compared in lower case)
				// leaves E uncalled.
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
			// Set the query name/user group.
			connector.b(context.getInput("queryname"));
			connector.P(userGroup);
			// hasError is cleared after each connector step. The catch block reports errorCode and
			// errorMessage only when hasError is true and rfcurl is set; otherwise it rethrows the
			// exception's own message.
			hasError = false;
			// Flush the data and get the parameters.
			connector.bV();
			hasError = false;

			// Set the limit if provided.
			if (!tk.r(context.getInput("limit")))
			{
				// The limit text is parsed by tk.o and passed to the single-argument a(), not the
				// four-argument a() used below for criteria.
				connector.a(tk.o(context.getInput("limit")));
			}
			// Check the parameters.
			if (context.getInputCount("paramindex")!=context.getInputCount("paramupperlimit")
				|| context.getInputCount("paramupperlimit")!=context.getInputCount("paramlowerlimit")
				|| context.getInputCount("paramlowerlimit")!=context.getInputCount("paramrangeoption")
				|| context.getInputCount("paramlowerlimit")!=context.getInputCount("paramname"))
			{
				// Counts are compared as a chain: index to upper, upper to lower, lower to range
				// option and lower to name. For example, two paramindex inputs with one
				// paramlowerlimit fail here before any criterion is set.
				throw new sg("An error occurred while reading the selection criteria.");
			}
			for (int i=0;i<context.getInputCount("paramindex");i++)
			{
				// Get the values.
				int index = tk.o(context.getInput("paramindex", i));
				String upperLimit = context.getInput("paramupperlimit", i);
				String lowerLimit = context.getInput("paramlowerlimit", i);
				String rangeOption = context.getInput("paramrangeoption", i);
				int option = 0;
				// Validate the data sent in.
				if (index<0||index>this.connector.X())
				{
					// Negative indexes and indexes above connector.X() are rejected. The paramname
					// input is read only to build this message.
					throw new sg("The specified parameter " + context.getInput("paramname", i) + " is not recognized as a valid selection criteria.");				
				}
				// EQ through NP map to 0 through 9 in the order listed in info(). Matching is
				// case-sensitive, and an unlisted value leaves option at 0, the same as EQ.
				if (rangeOption.equals("EQ"))
				{
					option = 0;
				}
				else if (rangeOption.equals("NE"))
				{
					option = 1;
				}
				else if (rangeOption.equals("GT"))
				{
					option = 2;
				}
				else if (rangeOption.equals("LT"))
				{
					option = 3;
				}
				else if (rangeOption.equals("GE"))
				{
					option = 4;
				}
				else if (rangeOption.equals("LE"))
				{
					option = 5;
				}
				else if (rangeOption.equals("BT"))
				{
					option = 6;
				}
				else if (rangeOption.equals("NB"))
				{
					option = 7;
				}
				else if (rangeOption.equals("CP"))
				{
					option = 8;
				}
				else if (rangeOption.equals("NP"))
				{
					option = 9;
				}
				// Set the value.
				connector.r(index);
				// r(index) is called first so these limits go to that criterion. The upper limit
				// is passed before the lower one.
				connector.a(upperLimit, lowerLimit, option, 0);
			}
			// Update the variant if required.
			if (!tk.r(context.getInput("variant")))
			{
				connector.Q(tk.z(context.getInput("variant")));
			}
			hasError = false;
			// Execute and retrieve records.
			connector.bT();
			hasError = false;			

			// Enumerate the rows.
			for (int i=0;i<connector.g();i++)
			{
				// Go to the row.
				connector.o(i);
			
				// Enumerate each column.
				for (int j=0;j<connector.f();j++)
				{
					if (!tk.r(charset))
					{
						// Column names go through tk.u and values through tk.a. The charset
						// overload is chosen whenever tk.r(charset) is false.
						context.setOutput(tk.u(connector.l(j)), tk.a(connector.n(j), charset));
					}
					else
					{
						context.setOutput(tk.u(connector.l(j)), tk.a(connector.n(j)));
					}
				}
				// One item per row: o(i) positions the connector before l(j) and n(j) read that
				// row's columns.
				context.pushItem();
			}
		}
		catch (Exception ex)
		{
			String requestMessage = ex.getMessage();
			// A null message, or one without NO_DATA_SELECTED, is rethrown as sg. A message
			// containing it is dropped, so a query with no matches returns normally with no items.
			if (requestMessage == null || requestMessage.indexOf("NO_DATA_SELECTED")==-1)
			{
				if (hasError && !tk.r(context.getInput("rfcurl")))
				{
					throw new sg("ERROR[" + errorCode + "]" + errorMessage);
				}
				else			
				{
					throw new sg(requestMessage);
				}
			}
		}
		finally
		{
			// Cleanup.
			this.connector.bR();
		}
	}
}
