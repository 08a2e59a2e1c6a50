/*
 * Describes an RFC function's parameters by loading its definition and emitting one item per
 * request parameter, per response parameter and per table column. exec connects, calls b() with
 * the function name and then bR(), and maps RSBException as the other RFC operations do, with bN()
 * in finally. Three loops then read h()/i(), k()/p() and bD()/F() in turn. Request parameters
 * typed Table or Structure are collected first, so the column pass can label a table's columns
 * REQUESTCOLUMN rather than RESPONSECOLUMN.
 */
package belvomex.sapops;

import XcoreXsapX10X5296.etb;
import XcoreXsapX10X5296.sg;
import XcoreXsapX10X5296.tk;

import java.util.Vector;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBOperation;

/**
 * FunctionInfo Class.
 * This class is an implementation of the RSBOperation interface.
 * <p>
 * 
 * @see RSBOperation
 */
public class FunctionInfo extends SapClientBase implements RSBOperation
{
	/**
	 * @see RSBOperation
	 */
	public String info()
	{
		return "<rsb:info desc='Retrieves information about the request and response parameters for the specified RFC function.'>" + NAMESPACE_XML
			+ CONNECTION_INPUTS + PROXY_INPUTS + FIREWALL_INPUTS + 
			"<input name='charset' desc='The system code page used for Unicode to Multibyte translations. For example, utf-8.' /><input name='verbosity' desc='An integer representing the amount of data to write to the log file. Set to greater than 1 to write xml data.' />" + etb.u +
			"<input name='function' desc='The RFC function to retrieve information.' required='true'/>" +
			"<output name='paramType' desc='The type of function parameter.' values='REQUEST,RESPONSE,RESPONSECOLUMN'/>" +
			"<output name='paramName' desc='The function parameter name.'/>" +
			"<output name='colType'   desc='The type of column.'/>" +
			"<output name='colLength' desc='The length of the column in bytes.'/>" +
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
			connection.b(context.getInput("function"));
			connection.bR();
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
		Vector tableNames = new Vector();
		// Get the data.
		for (int i=0;i<connection.h();i++)
		{
			String name = connection.i(i);
			context.setOutput("paramType", "REQUEST");
			context.setOutput("paramName", name);
			context.setOutput("colLength", "" + connection.h(i));
			String columnType = this.getStringColumnType(connection.j(i));
			
			if (columnType.equals("Table")||columnType.equals("Structure"))
			{ // Collect for later...
				// Only request parameters whose type string is exactly Table or Structure are
				// recorded. The later test relies on a table's name equaling the parameter name.
				tableNames.add(name);
			}
			// Request and response items are keyed by parameter name through pushItem(name, null);
			// column items use the plain pushItem().
			context.pushItem(name, null);
		}
	 	for (int i=0;i<connection.k();i++)
	 	{
		 	String name = connection.p(i);
		 	context.setOutput("paramType", "RESPONSE");				
			context.setOutput("paramName", name);
			context.setOutput("colLength", "" + connection.o(i));
			context.pushItem(name, null);
	 	}
		for (int i=0;i<connection.bD();i++)
		{
			connection.F(i);
			String tableName = connection.bF();
			for (int j=0;j<connection.c();j++)
			{
				String name = connection.d(j);
				int colType = connection.b(j);
				int colLength = connection.c(j);

				context.setOutput("tableName", tableName);
				// Example: a request parameter ITEMS of type Table puts ITEMS in tableNames, so
				// each column of table ITEMS is labeled REQUESTCOLUMN. A table never named by a
				// request parameter gives RESPONSECOLUMN.
				context.setOutput("paramType", tableNames.contains(tableName) ? "REQUESTCOLUMN" : "RESPONSECOLUMN");				
				context.setOutput("paramName", name);
				context.setOutput("coltype", getStringColumnType(colType));
				context.setOutput("collength", "" + colLength);
				context.pushItem();
			}
		}
	}
}
