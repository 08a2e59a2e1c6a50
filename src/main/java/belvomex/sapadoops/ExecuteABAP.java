/*
 * Runs ABAP code through the sapExecuteABAP operation and returns its rows to the client. exec
 * copies the caller's inputs onto a new call item, prepares the connection on it and passes this
 * object as the callback, so each item handed to fireItem adds its record to m_vResults. After the
 * call returns, pushStoredProc sends the buffered records to the client in the order they arrived.
 */
package belvomex.sapadoops;

import sapcore.ResultItem;
import sapcore.CoreUtils;
import sapcore.Record;

import java.util.Vector;

import belvomex.sap.RSBCallback;
import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBItem;
import belvomex.sap.RSBOperation;

public class ExecuteABAP implements RSBCallback, RSBOperation {

    private RSBContext m_oContext;
    private Vector m_vResults = new Vector();

    public String info() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<rsb:info" + "                     	desc='Executes the entered ABAP code.'>");
        buffer.append("<input name='abapcode'         desc='The full text of the ABAP code.' required='true' />");
        buffer.append("<input name='columnseparator' desc='The single character column separator to use. Defaults to a comma.' default=',' />");
        buffer.append("<input name='rowseparator'    desc='The row separator to use. Defaults to newline.' />");
        buffer.append("<output name='sap:column#' 		desc='Individual columns of data.'/>");
        buffer.append("</rsb:info>");
        return buffer.toString();
    }

    public void exec(RSBContext oContext) throws RSBException {

        m_oContext = oContext;

        RSBItem oCallItem = m_oContext.createItem();
        CoreUtils.copyAttributes(m_oContext.getInputItem(), oCallItem, false);

        Connection.setupConnection(oContext, oCallItem);

        // The buffer is a field that outlives one exec, so it is emptied first; otherwise rows
        // from an earlier run would be pushed again.
        m_vResults.clear();
        m_oContext.call("sapExecuteABAP", oCallItem, this);
        pushStoredProc();

    }

    public void pushStoredProc() throws RSBException {
        for (int i = 0; i < m_vResults.size(); i++) {
            // Every push reuses the same output item, whose record values are overwritten with
            // this row's values just before pushItem.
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
