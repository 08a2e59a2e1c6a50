package belvomex.sapops;

import XcoreXsapX10X5296.okb;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBOperation;

/**
 * CloseConnection Class.
 * This class is an implementation of the RSBOperation interface.
 * <p>
 * 
 * @see RSBOperation
 */
public class CloseConnection extends SapClientBase implements RSBOperation
{
	/**
	 * @see RSBOperation
	 */
	public String info()
	{
		return "<rsb:info desc='Get columns and data from a table.'>" + NAMESPACE_XML
			+ CONNECTION_INPUTS + PROXY_INPUTS + FIREWALL_INPUTS + 
			"<input name='charset' desc='The system code page used for Unicode to Multibyte translations. For example, utf-8.' />" +
			"<input name='verbosity' desc='An integer representing the amount of data to write to the log file. Set to greater than 1 to write xml data.' />" +
			"<input name='connectionguid#'    desc='A unique guid used to identify an individual connection to QuickBooks.'/>" +
			"</rsb:info>";
	}

	/**
	 * Executes the RSBOperation.
	 * 
	 * @param context The execution context for the RSBOperation.
	 */
	public void exec(RSBContext context) throws RSBException
	{
		// Several connectionguid values may be given; each one is looked up and closed on its own.
		int connCount = context.getInputCount("connectionguid");
		for (int i=0;i<connCount;i++)
		{
			String connectionGuid = context.getInput("connectionguid", i);
			// Check for the ID in the cache.
			if (connectionCache.containsKey(connectionGuid))
			{
				// Cached entries are read back as okb. A GUID that is not in connectionCache is
				// passed over without an error, so unknown IDs do nothing.
				okb connection = (okb)connectionCache.get(connectionGuid);
				closeConnection(connection, connectionGuid);
			}
		}		
	}
}
