/*
 * Stand-in for the driver's helpers; the shared ones come from XcoreXsapX10X5296.Utils.
 */
package sapcore;

import XcoreXsapX10X5296.Utils;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CoreUtils extends Utils
{
  public static int parseInt(String value)
  {
    return toInt(value);
  }

  public static String toFileName(String name)
  {
    return toIdentifier(name);
  }

  /**
   * The root element of the table's schema file, Location/&lt;table&gt;.rsd.
   */
  public static Element readSchema(RSBContext context, String table) throws RSBException
  {
    File file = resolve(context, table + ".rsd");
    try
    {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }
    catch (Exception e)
    {
      throw new CoreException("Unable to read the schema of " + table + " (" + file + "): " + e.getMessage());
    }
  }

  @SuppressWarnings("unchecked")
  public static Vector children(Element element)
  {
    Vector children = new Vector();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element)
      {
        children.add(n);
      }
    }
    return children;
  }
}
