/*
 * Stand-in for the driver's generic op that lists the tables: one item per schema file
 * (<name>.rsd) in the connection's Location.
 */
package sapcore;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBOperation;

import java.util.Arrays;

public class GetTablesOperation implements RSBOperation
{
  public String info()
  {
    return "<rsb:info desc='Lists the tables that have a schema in the Location folder.'>"
      + "<output name='table_name' desc='The name of the table.'/>"
      + "</rsb:info>";
  }

  public void exec(RSBContext context) throws RSBException
  {
    String[] files = CoreUtils.resolve(context, ".").list();
    if (files == null)
    {
      throw new CoreException("Unable to list the schema files in the Location folder.");
    }
    Arrays.sort(files);
    for (int i = 0; i < files.length; i++)
    {
      if (files[i].endsWith(".rsd"))
      {
        context.setOutput("table_name", files[i].substring(0, files[i].length() - 4));
        context.pushItem();
      }
    }
  }
}
