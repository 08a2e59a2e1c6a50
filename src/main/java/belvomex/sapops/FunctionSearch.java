package belvomex.sapops;

import XcoreXsapX10X5296.etb;
import XcoreXsapX10X5296.sg;
import XcoreXsapX10X5296.tk;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBOperation;

/**
 * FunctionSearch Class.
 * This class is an implementation of the RSBOperation interface.
 * <p>
 * 
 * @see RSBOperation
 */
public class FunctionSearch extends SapClientBase implements RSBOperation
{
	/**
	 * @see RSBOperation
	 */
	public String info()
	{
		return "<rsb:info desc='Lists available RFC functions.'>" + NAMESPACE_XML
			+ CONNECTION_INPUTS + PROXY_INPUTS + FIREWALL_INPUTS + 
			"<input name='charset' desc='The system code page used for Unicode to Multibyte translations. For example, utf-8.' /><input name='verbosity' desc='An integer representing the amount of data to write to the log file. Set to greater than 1 to write xml data.' />" + etb.u +
			"<input name='filter' desc='Use this attribute for filtering out the output (for example &apos;RFC*&apos; will list only the RFC functions on the server).' default='RFC*'/>" +
			"<output name='name' desc='The name of the function in the current entry.'/>" +
			"<output name='group' desc='The group name for the function.'/>" + 
			"<output name='sap:*' desc='The attribute names will be determined by SAP.'/>" +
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
			// SAP function information extension.
			connect(context);
			// The filter input is sent as FUNCNAME to RFC_FUNCTION_SEARCH; info() gives 'RFC*' as
			// its default.
			connection.b("RFC_FUNCTION_SEARCH");
			// Make the request.
			connection.bR();
			// Set the input.
			connection.a("FUNCNAME",context.getInput("filter"));
			connection.bM();
		}
		catch (RSBException rfe)
		{
			if (failed && !tk.r(context.getInput("rfcurl")))
			{
				throw new sg("ERROR[" + errorCode + "]" + errorMessage);
			}
			else			
			{
				throw rfe;
			}
		}
		finally
		{
			connection.bN();
		}
		// Enumerate the tables.
		connection.F(0);
		// Enumerate the rows.
		String functionName = "";
		// Only the table at index 0 is read, with one item per row.
		for (int i=0;i<connection.l();i++)
		{
			// Go to the row.
			connection.v(i);
			// Enumerate each column.
			for (int j=0;j<connection.c();j++)
			{
				String columnName = connection.d(j).trim();
				String value = "";
				if (!tk.r(charset))
				{
					value = tk.a(connection.f(j), charset).trim();
				}
				else
				{
					value = tk.a(connection.f(j)).trim();
				}
				// Column names and values are trimmed. FUNCNAME and GROUPNAME are renamed to name
				// and group; other columns keep their own name.
				if (columnName.equals("FUNCNAME"))
				{
					functionName = value;
					context.setOutput("name", value);
				}
				else if (columnName.equals("GROUPNAME"))
				{
					context.setOutput("group", value);
				}
				else
				{
					context.setOutput(columnName, value);
				}
			}
			// functionName is declared outside the loop, so a row without FUNCNAME is keyed by the
			// previous row's name.
			context.pushItem(functionName, null);
		}
	}
}
