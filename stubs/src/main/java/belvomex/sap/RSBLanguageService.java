/*
 * Stand-in for the script engine's language service: one item per name, made empty on first use.
 * _connection holds the driver's connection properties ("Name=Value;Name=Value") with the defaults
 * that the driver gives them; _query is made from the plug-in's query item, which the registration
 * file names.
 */
package belvomex.sap;

import XcoreXsapX10X5296.AttrSequence;
import XcoreXsapX10X5296.QueryAttrs;
import XcoreXsapX10X5296.QueryItemBase;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class RSBLanguageService
{
  private Hashtable items = new Hashtable();
  private QueryItemBase queryItem = null;

  public RSBLanguageService(String connection) throws RSBException
  {
    RSBItem conn = getItem("_connection");
    String[] properties = connection == null ? new String[0] : connection.split(";");
    for (int i = 0; i < properties.length; i++)
    {
      int eq = properties[i].indexOf('=');
      if (eq > 0)
      {
        conn.setAttr(properties[i].substring(0, eq).trim(), properties[i].substring(eq + 1).trim());
      }
    }
    if (conn.getAttr("ReadTableFunction") == null)
    {
      conn.setAttr("ReadTableFunction", "RFC_READ_TABLE");
    }
    String id = "connection" + Integer.toHexString(String.valueOf(connection).hashCode());
    conn.setAttr("connectionobject", id);
    conn.setAttr("_hashcode", id);

    // A new session starts with an empty query.
    new QueryAttrs().clearAttrs();
    Vector entries = RSBContext.registered("queryitem");
    try
    {
      if (entries.size() > 0)
      {
        queryItem = (QueryItemBase) Class.forName(((String[]) entries.elementAt(0))[1]).getDeclaredConstructor().newInstance();
      }
    }
    catch (Exception e)
    {
      throw new RSBException("Unable to create the query item: " + e);
    }
  }

  @SuppressWarnings("unchecked")
  public RSBItem getItem(String name) throws RSBException
  {
    if (name.equalsIgnoreCase("_query") && queryItem != null)
    {
      RSBItem query = new RSBItem();
      List<String> names = queryItem.listAttrs();
      for (int i = 0; i < names.size(); i++)
      {
        query.setAttr(names.get(i), queryItem.getAttr(names.get(i), new AttrSequence(0)));
      }
      return query;
    }
    RSBItem item = (RSBItem) items.get(name.toLowerCase());
    if (item == null)
    {
      item = new RSBItem();
      items.put(name.toLowerCase(), item);
    }
    return item;
  }
}
