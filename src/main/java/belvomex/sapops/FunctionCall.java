/*
 * Invokes a named RFC function on the inherited connection and emits every returned table cell.
 * exec connects, names the function with b(), calls bR(), fills scalar parameters from param:*
 * attributes and table cells from four parallel inputtable* lists, then runs bM(). connection.bN()
 * runs in finally. Only after the try completes are tables read: each table passing the filter
 * yields one item per row, with table, row, and per-column column#, name# and value# outputs. Only
 * RSBException is caught and remapped; other exceptions propagate unchanged.
 */
package belvomex.sapops;

import XcoreXsapX10X5296.etb;
import XcoreXsapX10X5296.sg;
import XcoreXsapX10X5296.sya;
import XcoreXsapX10X5296.tk;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBOperation;

/**
 * FunctionCall Class.
 * This class is an implementation of the RSBOperation interface.
 * <p>
 * 
 * @see RSBOperation
 */
public class FunctionCall extends SapClientBase implements RSBOperation
{
	/**
	 * Prefix for the wildcard function-parameter attributes. info() advertises it as param:*, and
	 * exec strips the prefix plus one separator character.
	 */
	private String paramPrefix = "param";
	
	/**
	 * @see RSBOperation
	 */
	public String info()
	{
		return "<rsb:info desc='Calls the specified RFC function.'>" + NAMESPACE_XML
			+ CONNECTION_INPUTS + PROXY_INPUTS + FIREWALL_INPUTS + 
			"<input name='charset' desc='The system code page used for Unicode to Multibyte translations. For example, utf-8.' /><input name='verbosity' desc='An integer representing the amount of data to write to the log file. Set to greater than 1 to write xml data.' />" + etb.u +
			"<input name='function' desc='The RFC function to invoke.' required='true'/>" +
			"<input name='filter' desc='Use this attribute for filtering the tables in the output.' default=''/>" +
			"<input name='" + paramPrefix + ":*' desc='The parameters to pass to the function.' default=''/>" + 
			"<input name='inputtablename#'   desc='The name of a table for a given input if inserting on a table parameter.' default=''/>" +
			"<input name='inputtablecolumn#' desc='The name of a column on a table for a given input if inserting on a table parameter.' default=''/>" + 
			"<input name='inputtablevalue#'  desc='The value to insert into a given table if inserting on a table.' default=''/>" +
			"<input name='inputtablerow#'    desc='The row number to insert a value to a given table on.' default=''/>" +
			"<output name='table' desc='The table name of the current output.'/>" + 
			"<output name='row' desc='The row index of the current output.'/>" + 
			"<output name='column' desc='The column index of the current output.'/>" + 
			"<output name='name' desc='The name of the current output column.'/>" + 
			"<output name='value' desc='The value of the current output item in the table.'/>" + 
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
			connection.b(context.getInput("function"));
			connection.bR();
			
			// Set the inputs.
			String[] paramNodes = context.getInputItem().listAttrs(paramPrefix + ":*");
			if (paramNodes != null && paramNodes.length>0)
			{
				for (int i=0;i<paramNodes.length;i++)
				{
					// Stripping prefix length plus one turns "param:query_table" into
					// "query_table". It is compared with the lower-cased i(j), so only an
					// all-lowercase field name can match, and every matching parameter index
					// receives the value.
					String field = paramNodes[i].substring(paramPrefix.length()+1);
					String value = context.getInput(paramNodes[i]);
					for (int j=0;j<connection.h();j++)
					{
						if (connection.i(j).toLowerCase().equals(field))
						{
							connection.d(j, value);
						}
					}
				}
			}
			// Insert items into the input tables.
			if (context.getInputCount("inputtablename")>0)
			{
				if (context.getInputCount("inputtablename")!=context.getInputCount("inputtablecolumn")
					|| context.getInputCount("inputtablename")!=context.getInputCount("inputtablevalue")
					|| context.getInputCount("inputtablename")!=context.getInputCount("inputtablerow"))
				{
					// All four table lists must have the same count as inputtablename, because one
					// cell is set per index i.
					throw new sg("An equal number of input values for the tablenames, tablecolumns, tablevalues, and tablerows must be specified!");
				}
				for (int i=0;i<context.getInputCount("inputtablename");i++)
				{
					// Table and column names are upper-cased before comparison with bF() and d(k),
					// so input case does not matter here.
					String tableName = context.getInput("inputtablename", i).toUpperCase();
					String tableColumn = context.getInput("inputtablecolumn", i).toUpperCase();
					String value = context.getInput("inputtablevalue", i);
					int row = tk.o(context.getInput("inputtablerow", i));
			
					for (int j=0;j<connection.bD();j++)
					{
						connection.F(j);
						// F(j) selects table j, so bF(), c(), d(k), l(), u(), v() and b(k, value)
						// all act on that table.
						if (tableName.equals(connection.bF()))
						{
							// Find the column.
							for (int k=0;k<connection.c();k++)
							{
								if (tableColumn.equals(connection.d(k)))
								{
									// Make sure this row exists.
									if (connection.l()<row+1)
									{
										// row is zero-based: for row 2, when l() is below 3, u(3)
										// is called before v(2) selects that row.
										connection.u(row + 1);
									}
									// Set the current row.
									connection.v(row);
									// Insert this table value.
									connection.b(k, value);
									// Only the first column with a matching name is written.
									break;
								}
							}
							// The search stops at the first table whose name matches, even if no
							// column matched. An unmatched table or column skips that input
							// without error.
							break;
						}	
					}
				}
			}
			// Execute the function.
			connection.bM();
		}
		catch (RSBException rfe)
		{
			// failed, errorCode and errorMessage are inherited. With failed set and rfcurl given,
			// the RSBException is replaced by an sg carrying the code and message; otherwise it is
			// rethrown as is.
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
		String filter = context.getInput("filter");
		for (int tableIndex=0;tableIndex<connection.bD();tableIndex++)
		{
			// An empty filter lets every table through; otherwise sya.b decides from the table
			// name and the filter.
			connection.F(tableIndex);
			// Make sure this is the right group.
			if (filter.length() == 0 || sya.b(connection.bF(), filter))
			{
				// Enumerate the rows.
				for (int rowIndex=0;rowIndex<connection.l();rowIndex++)
				{
					// Go to the row.
					connection.v(rowIndex);
				
					context.setOutput("table", connection.bF());
					// Row and column indexes are zero-based and written as strings.
					context.setOutput("row", "" + rowIndex);
					// Enumerate each column.
					for (int columnIndex=0;columnIndex<connection.c();columnIndex++)
					{
						context.setOutput("column#", "" + columnIndex);
						context.setOutput("name#", connection.d(columnIndex));
						
						// Output the value.
						if (!tk.r(this.charset))
						{
							context.setOutput("value#", tk.a(connection.f(columnIndex), charset));
						}
						else
						{
							context.setOutput("value#", tk.a(connection.f(columnIndex)));
						}
					}
					// One item per row: a table with 2 rows and 3 columns yields 2 items, each
					// holding 3 column#, name# and value# entries.
					context.pushItem();
				}
			}
		}
	}
}
