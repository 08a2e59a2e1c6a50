/*
 * Stand-in for the host's helpers that the rsb ops import.
 */
package XcoreXsapX10X5296;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class RsbUtil extends Utils
{
  public static String readFile(RSBContext context, String fileName) throws RSBException
  {
    File file = resolve(context, fileName);
    try
    {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
    catch (Exception e)
    {
      throw new RSBException("Unable to read the file " + file + ": " + e.getMessage());
    }
  }
}
