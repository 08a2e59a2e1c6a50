/*
 * Implements a script operation that checks the digital signature on script text against a
 * certificate and reports the outcome as one output item. info returns the operation's metadata;
 * exec takes the text from the data input or, failing that, reads the named file, then hands it to
 * a ScriptVerifier. A verification exception does not propagate: it becomes a FAILURE result, with
 * the exception's message as the reason.
 */
package belvomex.sap.rsbops;

import XcoreXsapX10X5296.ErrorUtil;
import XcoreXsapX10X5296.RsbUtil;
import XcoreXsapX10X5296.ScriptVerifier;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBOperation;

public class VerifyScript implements RSBOperation
{
  public String info()
  {
    return "<rsb:info " +
           "desc='Verifies a digital signature of an RSBScript.' " +
           "treatas='list'>" +
             "<ns prefix='rsb' name='http://www.belvomex.com/ns?RsbOps/v2/'/>" +
             "<input name=certificate desc='The file containing the certificate to be used for the verification.'/>" +
             "<input name=file desc='The filename of the script. If data is specified the filename is ignored.'/>" +
             "<input name=data desc='The data to be verified.'/>" +
             "<output name=other desc='Other data (like time stamp etc.) included in the signature.'/>" +
             "<output name=result desc='Returns SUCCESS if the signature could be matched or returns FAILURE.'/>" +
             "<output name=hash desc='The computed hash of the script.'/>" +
             "<output name=reason desc='The reason that caused the verification to fail. On success this attribute has no relevance and should be ignored.'/>" +
           "</rsb:info>";
  }

  public void exec(RSBContext context)
    throws RSBException
  {
    String result = "SUCCESS";
    String reason = "";

    String data = context.getInput("data");
    String fileName = context.getInput("file");
    String certName = context.getInput("certificate");

    // At least one source is required; with neither, the operation fails before any item is
    // pushed.
    if ((data == null) && (fileName == null))
    {
      throw new RSBException("rsbVerifyScript", "Either data or file must be specified to verify a script.");
    }

    // Inline data takes precedence, so a file name given alongside data is never read.
    if ((data == null) && (fileName != null))
    {
      data = RsbUtil.readFile(context, fileName);
    }

    ScriptVerifier verifier = new ScriptVerifier(null);

    verifier.setSource(null, null, data, null, null);

    try
    {
      // The extra signature data is output only when verify returns normally; on failure 'other'
      // is left unset.
      String other = verifier.verify(certName, (byte[]) null);
      context.setOutput("other", other);
    }
    catch (Exception e)
    {
      result = "FAILURE";
      reason = ErrorUtil.getMessage(e);
    }

    // Result and reason are set on both paths, so exactly one item is pushed whether the check
    // passed or failed, with an empty reason on success.
    context.setOutput("result", result);
    context.setOutput("reason", reason);
    context.pushItem();

  }

}
