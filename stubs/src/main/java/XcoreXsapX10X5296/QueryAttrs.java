/*
 * Stand-in for the host's attributes of the statement being run. Every instance shares them: the
 * statement ops set them and the plug-in's query item reads them.
 */
package XcoreXsapX10X5296;

import belvomex.sap.RSBItem;

import java.util.Arrays;
import java.util.List;

public class QueryAttrs
{
  private static RSBItem attrs = new RSBItem();

  public List<String> listAttrs()
  {
    return Arrays.asList(attrs.listAttrs());
  }

  public String getAttr(String name, AttrSequence sequence)
  {
    return attrs.getAttr(name, sequence.index);
  }

  public void setAttr(String name, String value)
  {
    attrs.setAttr(name, value);
  }

  public void clearAttrs()
  {
    attrs.clearAttrs("*");
  }
}
