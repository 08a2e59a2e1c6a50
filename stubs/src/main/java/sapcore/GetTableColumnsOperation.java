/*
 * Stand-in for the driver's generic op that lists a table's columns: one item per attr element of
 * its schema, and per input element with listpseudocolumns, carrying the element's attributes.
 */
package sapcore;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBOperation;
import belvomex.sap.RSBUtils;


import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Lists a table's columns from its schema, pushing one item for each attr element, and for each
 * input element when listpseudocolumns is true, with its name, its datatype (int shown as integer)
 * and its other attributes.
 */
public class GetTableColumnsOperation implements RSBOperation
{
  public String info()
  {
    return "<rsb:info desc='Lists the columns of a table from its schema.'>"
      + "<input name='query:table' desc='The table.' required='true'/>"
      + "<input name='listpseudocolumns' desc='Whether the inputs of the schema are listed too.' default='FALSE'/>"
      + "<output name='columnname' desc='The name of the column.'/>"
      + "<output name='datatype' desc='The type of the column.'/>"
      + "<output name='*' desc='The other attributes of the column.'/>"
      + "</rsb:info>";
  }

  public void exec(RSBContext context) throws RSBException
  {
    boolean pseudo = RSBUtils.getAsBool(context.getInput("listpseudocolumns"));
    NodeList elements = CoreUtils.readSchema(context, context.getInput("query:table")).getElementsByTagName("*");
    for (int i = 0; i < elements.getLength(); i++)
    {
      Element column = (Element) elements.item(i);
      if (!column.getTagName().equals("attr") && !(pseudo && column.getTagName().equals("input")))
      {
        continue;
      }
      context.setOutput("columnname", column.getAttribute("name"));
      context.setOutput("column_name", column.getAttribute("name"));
      String type = column.getAttribute("xs:type");
      context.setOutput("datatype", type.equals("int") ? "integer" : type);
      NamedNodeMap attributes = column.getAttributes();
      for (int a = 0; a < attributes.getLength(); a++)
      {
        String name = attributes.item(a).getNodeName();
        if (!name.equals("name") && !name.equals("xs:type"))
        {
          context.setOutput(name, attributes.item(a).getNodeValue());
        }
      }
      context.pushItem();
    }
  }
}
