/*
 * Tests a SAP connection by configuring the connector through connect, then acting on connection
 * according to its d() result, and always calling connection.bN() afterwards. info() advertises
 * the accepted inputs by concatenating shared XML fragments.
 */
package belvomex.sapops;

import XcoreXsapX10X5296.etb;
import XcoreXsapX10X5296.sg;
import XcoreXsapX10X5296.tk;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBOperation;

/**	Tests the connection to a SAP system. */ 

public class TestSapConnection extends SapClientBase implements RSBOperation {
	
	public String info() {
		return "<rsb:info desc='Tests the connection.'>" +
			NAMESPACE_XML +
		 	CONNECTION_INPUTS + 
		 	PROXY_INPUTS + 
		 	FIREWALL_INPUTS + 
			etb.s + 
		 	etb.u +
		 	SapQueryBase.CHARSET_INPUT_INFO + 
		 	"<input name='verbosity' desc='An integer representing the amount of data to write to the log file. Set to greater than 1 to write xml data.' />" +
			"</rsb:info>";
	}

	 
	public void exec(RSBContext context) throws RSBException {
		
		try{
			connect(context);

			if (!connection.d()){
				connection.bU();
			}
	    }
	    catch (RSBException ex) {
	    	// With failed set and an rfcurl given, the stored error code and message replace the
	    	// original exception.
	    	if(failed && !tk.r(context.getInput("rfcurl"))) {
	    		throw new sg("ERROR[" + errorCode + "]" + errorMessage);
	    	}
			throw ex;
		} finally {
			connection.bN();
		}
  }

}
