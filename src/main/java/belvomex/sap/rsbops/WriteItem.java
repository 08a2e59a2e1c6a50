/*
 * Serializes the current item into a file as UTF-8 text, using an ItemWriter built from the
 * context. exec checks the file input and the overwrite flag before touching the file system. It
 * then opens the file, writes and flushes, and closes the streams in a finally block. Any failure
 * while writing surfaces as an RSBException carrying the underlying message.
 */
package belvomex.sap.rsbops;

import XcoreXsapX10X5296.ItemWriter;
import XcoreXsapX10X5296.RsbUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBOperation;
import belvomex.sap.RSBUtils;

public class WriteItem implements RSBOperation
{
  public String info()
  {
    return "<rsb:info " +
           "desc='Reads an rsb item from a file.'>" +
             "<ns prefix='rsb' name='http://www.belvomex.com/ns?RsbOps/v2/'/>" +
             "<input name=file " +
               "desc='The path of the file to write the item to.' " +
               "required='true'/>" +
             "<input name=overwrite " +
               "desc='Determines whether to overwrite the file if exists.' " +
               "def='true' />" +
             "<input name=format desc='The format of the file to output.' " +
               "values='XML,JSON,RSS,ATOM,VCARD' def='XML'/>" +
             "<input name=prefix " +
               "desc='The prefix used to filter the attributes.' " +
               "def='*'/>" +
             "<input name=cardpropertyonly " +
               "desc='Indicates whether to output vCard pre-defined properties only.' " +
               "def='false'/>" +
             "<output name=file " +
               "desc='The path of the file.'/>" +
           "</rsb:info>";
  }

  public void exec(RSBContext context)
    throws RSBException
  {
    String fileName = context.getInput("file");

    // An empty or missing file name is rejected before anything else runs.
    if (RsbUtil.isEmpty(fileName))
    {
      throw new RSBException("rsb:read", "The file name cannot be null.");
    }

    boolean overwrite = RSBUtils.getAsBool(context.getInput("overwrite"));

    File outputFile = new File(fileName);
    // The existence check runs before the file is opened, so a refused overwrite leaves the
    // existing file untouched.
    if (outputFile.exists() && !overwrite)
    {
      throw new RSBException("rsb:write", "File exists and overwrite is set to false.");
    }

    ItemWriter writer = ItemWriter.create(context);

    FileOutputStream fileStream = null;
    OutputStreamWriter streamWriter = null;

    try
    {
      // Opening with append set to false truncates any existing file, which is what overwrite=true
      // relies on.
      fileStream = new FileOutputStream(fileName, false);
      streamWriter = new OutputStreamWriter(fileStream, "UTF-8");

      writer.write(streamWriter);

      // Flushing pushes the characters still buffered in the writer to the file, so an error while
      // writing them is reported through the catch block rather than during close.
      streamWriter.flush();
    }
    catch (Exception e)
    {
      // Any failure while opening or writing ends up here, its cause in the message.
      throw new RSBException("rsb:write", "Unable to write the file: " + e.getMessage());
    }
    finally
    {
      // Closing the writer also closes the file stream it wraps. The separate stream close covers
      // the case where the writer was never created, for example when building the UTF-8 writer
      // failed. Errors from closing are ignored, so they cannot replace an exception already
      // thrown above.
      try
      {
        if (streamWriter != null)
        {
          streamWriter.close();
        }

        if (fileStream != null)
        {
          fileStream.close();
        }
      }
      catch (Exception e)
      {}
    }

  }

}
