package belvomex.sapops;

import XcoreXsapX10X5296.etb;
import XcoreXsapX10X5296.sg;
import XcoreXsapX10X5296.tk;

import java.util.regex.Pattern;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBOperation;

/**
 * ExecuteABAP Class.
 * This class is an implementation of the RSBOperation interface.
 * <p>
 * 
 * @see RSBOperation
 */
public class ExecuteABAP extends SapABAPCodeBase implements RSBOperation
{
	/**
	 * @see RSBOperation
	 */
	public String info()
	{
		return "<rsb:info desc='Get columns and data from a table.'>" + NAMESPACE_XML
			+ CONNECTION_INPUTS + PROXY_INPUTS + FIREWALL_INPUTS + 
			"<input name='codepage' desc='The system code page used for Unicode to Multibyte translations.' default='utf-8' />" + etb.u +
			"<input name='abapcode'        desc='The full text of the ABAP Code.' required='true' />" +
			"<input name='columnseparator' desc='The single character column separator to use. Defaults to ,' default=',' />" +
			"<input name='rowseparator'    desc='The row separator to use. Defaults to newline' />" +
			"<output name='column#' desc='Represents data in the xth column.'/>" +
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
			// The ABAP text is handed to builder before bv() runs, and abapOut is read with c()
			// only after that.
			builder.b(context.getInput("abapcode"));
			builder.bv();
			String abapOut = builder.c();
			char colSep = ',';
			if (!tk.r(context.getInput("columnseparator")))
			{
				// A column separator longer than one character is rejected. An input for which
				// tk.r is true keeps the default comma.
				if (context.getInput("columnseparator").length()>1)
				{
					throw new sg("Only single characters are supported as a column spearator at this time.");
				}
				colSep = context.getInput("columnseparator").charAt(0);
			}
			// rowSep is taken literally, and trailing empty lines are dropped. The default is CRLF.
			String rowSep = "\r\n";
			if (!tk.r(context.getInput("rowseparator")))
			{
				rowSep = context.getInput("rowseparator");
			}
			
			//
			// Parse the output into rows.
			//
			
			// Split into lines.
			String[] lines = abapOut.split(Pattern.quote(rowSep));
			
			// Process each line.
			for (int i=0;i<lines.length;i++)
			{
				String line = lines[i];
				String column = "";
				char lastC = '.';
				
				// Process each character.
				for (int j=0;j<line.length();j++)
				{
					char c = line.charAt(j);
					// A column ends only at a separator that follows a space. With colSep ',' the
					// line "A , B , C" yields A, B and C. "1,5" stays one column because its comma
					// has no space before it.
					if (c == colSep && lastC == ' ')
					{
						// Suppress the trailing space.
						if (column.length() > 0 && column.endsWith(" "))
						{ // Remove space.
							column = column.substring(0, column.length() - 1);
						}
						// Output data.
						if (column.length()>0)
						{
							// Empty columns produce no output, so later values in the row take
							// their place in column#.
							context.setOutput("column#", column);
						}
						// Reset.
						column = "";
					}
					else
					{
						// While the column is still empty, a space right after a separator is
						// dropped.
						if (lastC != colSep || column.length() > 0 || c != ' ')
						{ // Append the character to the current column.
							column += c;
						}
					}
					// Remember the last character.
					lastC = c;
				}
				// Output the last column.
				if (column.length()>0)
				{ // Flush this record.
					context.setOutput("column#", column);
					column = "";
				}
				// Every line pushes an item, including a blank line that set no columns.
				context.pushItem();
			}
		}
		catch (Exception ex)
		{
			String requestMessage = ex.getMessage();
			// With failed set and an rfcurl input given, the error is reported from errorCode and
			// errorMessage instead of the exception text.
			if (failed && !tk.r(context.getInput("rfcurl")))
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
			builder.bt();
		}
	}
}
