/*
 * Stand-in for the script engine's item: named attributes, matched without regard to case, each
 * holding a list of values. A name ending in '#' appends a value; without it the value replaces
 * the list.
 */
package belvomex.sap;

import XcoreXsapX10X5296.sya;

import java.util.Hashtable;
import java.util.Vector;

public class RSBItem
{
  private Vector names = new Vector();
  private Hashtable values = new Hashtable();

  public String getAttr(String name)
  {
    return getAttr(name, 0);
  }

  public String getAttr(String name, int index)
  {
    Vector list = (Vector) values.get(name.toLowerCase());
    if (list == null || index < 0 || index >= list.size())
    {
      return null;
    }
    return (String) list.elementAt(index);
  }

  public int getAttrCount(String name)
  {
    Vector list = (Vector) values.get(name.toLowerCase());
    return list == null ? 0 : list.size();
  }

  @SuppressWarnings("unchecked")
  public void setAttr(String name, String value)
  {
    boolean append = name.endsWith("#");
    if (append)
    {
      name = name.substring(0, name.length() - 1);
    }
    Vector list = (Vector) values.get(name.toLowerCase());
    if (list == null)
    {
      list = new Vector();
      values.put(name.toLowerCase(), list);
      names.add(name);
    }
    else if (!append)
    {
      list.clear();
    }
    list.add(value);
  }

  public String[] listAttrs()
  {
    return listAttrs("*");
  }

  @SuppressWarnings("unchecked")
  public String[] listAttrs(String pattern)
  {
    Vector found = new Vector();
    for (int i = 0; i < names.size(); i++)
    {
      if (sya.b((String) names.elementAt(i), pattern))
      {
        found.add(names.elementAt(i));
      }
    }
    return (String[]) found.toArray(new String[0]);
  }

  public void clearAttrs(String pattern)
  {
    String[] found = listAttrs(pattern);
    for (int i = 0; i < found.length; i++)
    {
      names.remove(found[i]);
      values.remove(found[i].toLowerCase());
    }
  }
}
