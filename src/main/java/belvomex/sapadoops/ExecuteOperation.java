/*
 * Calls whichever operation the operationname input names, passing along all of the caller's
 * inputs, and relays its result rows. Records handed to fireItem during that call are buffered in
 * m_vResults. pushStoredProc sends them to the client only after the call returns, in the order
 * received.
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

public class ExecuteOperation implements RSBCallback, RSBOperation {

    private RSBContext m_oContext;
    private Vector m_vResults = new Vector();

    public String info() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<rsb:info" + "                     	desc='Executes the entered ABAP code.'>");
        buffer.append("<input name='operationname'    desc='The name of the operation to call.' required='true' />");
        buffer.append("<input name='*'                desc='All inputs are passed directly to the op.'/>");
        buffer.append("<output name='*'                desc='All outputs are returned from the op.' />");
        buffer.append("</rsb:info>");
        return buffer.toString();
    }

    public void exec(RSBContext oContext) throws RSBException {

        m_oContext = oContext;

        RSBItem oCallItem = m_oContext.createItem();
        CoreUtils.copyAttributes(m_oContext.getInputItem(), oCallItem, false);

        Connection.setupConnection(oContext, oCallItem);

        // Cleared on each exec because the field persists; stale rows from a previous call would
        // otherwise be pushed again.
        m_vResults.clear();
        m_oContext.call(oContext.getInput("operationname"), oCallItem, this);
        pushStoredProc();

    }

    public void pushStoredProc() throws RSBException {
        for (int i = 0; i < m_vResults.size(); i++) {
            // One output item is shared, so each pass overwrites its record values and then pushes
            // it.
            Record rsResults = (Record) m_vResults.get(i);

            ((ResultItem)m_oContext.getOutputItem()).getRecord().setValues(rsResults.getValues());

            // fire results up to the client.
            m_oContext.pushItem();
        }
    }

    /**
     * Items arriving here must be ResultItem instances, or the cast throws ClassCastException.
     */
    public void fireItem(RSBItem oItem) throws RSBException {
        ResultItem bItem = (ResultItem)oItem;

        Record rsResults = bItem.getRecord();

        m_vResults.add(rsResults);

    }

}
