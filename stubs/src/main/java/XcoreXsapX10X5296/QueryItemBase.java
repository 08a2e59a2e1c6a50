/*
 * Stand-in for the host's base of a plug-in's query item, which the language service makes _query
 * from.
 */
package XcoreXsapX10X5296;

import belvomex.sap.RSBException;

import java.util.List;

public abstract class QueryItemBase
{
  public abstract List<String> listAttrs();

  public abstract String getAttr(String name, AttrSequence sequence) throws RSBException;
}
