/*
 * Stand-in for the SAP RFC client component: calls a function module of the SAP system stand-in
 * with its request parameters and tables, and holds the response parameters and tables. The
 * function, its parameters and tables stay after a disconnect, so a call can be made again.
 */
package XcoreXsapX10X5296;

import belvomex.sap.RSBException;

import sapsystem.Wire;

import java.util.Vector;

@SuppressWarnings("unchecked")
public class okb extends SapLink
{
  /** A parameter, or a column of a table. */
  static class Field
  {
    String name;
    int type;
    int length;
    String value = null;

    Field(Wire reply)
    {
      name = reply.next();
      type = reply.nextInt();
      length = reply.nextInt();
    }
  }

  static class Table
  {
    String name;
    Vector columns = new Vector();
    Vector rows = new Vector();
    int row = 0;
  }

  private String function = null;
  private Vector request = new Vector();
  private Vector response = new Vector();
  private Vector tables = new Vector();
  private Table table = null;

  public okb(iob listener)
  {
    super(listener);
  }

  public void bV()
  {
    reset();
    function = null;
    request.clear();
    response.clear();
    tables.clear();
    table = null;
  }

  public String V(String setting)
  {
    return setting(setting);
  }

  public void G(String value)
  {
    options = value;
  }

  public void j(String value)
  {
    language = value;
  }

  public void w(int type)
  {
    connectionType = type;
  }

  public void d(String value)
  {
    client = value;
  }

  public void m(String value)
  {
    user = value;
  }

  public void k(String value)
  {
    password = value;
  }

  public void f(String value)
  {
    destination = value;
  }

  public void x(int value)
  {
    systemNumber = value;
  }

  public void g(String value)
  {
    gatewayHost = value;
  }

  public void h(String value)
  {
    gatewayService = value;
  }

  public void l(String value)
  {
    url = value;
  }

  public void i(String value)
  {
    host = value;
  }

  public void bU() throws RSBException
  {
    open();
  }

  public boolean d()
  {
    return isOpen();
  }

  public void bN()
  {
    close();
  }

  public void b(String name)
  {
    function = name;
  }

  /**
   * Loads the function's interface; all values start empty.
   */
  public void bR() throws RSBException
  {
    Wire reply = exchange("Loading the interface of " + function, new Wire().add("META").add(function));
    request.clear();
    response.clear();
    tables.clear();
    table = null;
    for (int n = reply.nextInt(); n > 0; n--)
    {
      request.add(new Field(reply));
    }
    for (int n = reply.nextInt(); n > 0; n--)
    {
      response.add(new Field(reply));
    }
    for (int n = reply.nextInt(); n > 0; n--)
    {
      Table t = new Table();
      t.name = reply.next();
      for (int c = reply.nextInt(); c > 0; c--)
      {
        t.columns.add(new Field(reply));
      }
      tables.add(t);
    }
  }

  public int h()
  {
    return request.size();
  }

  public String i(int index)
  {
    return ((Field) request.elementAt(index)).name;
  }

  public int j(int index)
  {
    return ((Field) request.elementAt(index)).type;
  }

  public int h(int index)
  {
    return ((Field) request.elementAt(index)).length;
  }

  public void d(int index, String value)
  {
    ((Field) request.elementAt(index)).value = value;
  }

  public void a(String name, String value) throws RSBException
  {
    for (int i = 0; i < request.size(); i++)
    {
      if (i(i).equalsIgnoreCase(name))
      {
        d(i, value);
        return;
      }
    }
    throw new sg("The function " + function + " has no parameter " + name + ".");
  }

  /**
   * Calls the function with the request parameters that have a value and the rows of every table,
   * and takes the response parameters and tables.
   */
  public void bM() throws RSBException
  {
    Vector given = new Vector();
    for (int i = 0; i < request.size(); i++)
    {
      if (((Field) request.elementAt(i)).value != null)
      {
        given.add(request.elementAt(i));
      }
    }
    Wire call = new Wire().add("CALL").add(function).add(given.size());
    for (int i = 0; i < given.size(); i++)
    {
      call.add(((Field) given.elementAt(i)).name).add(((Field) given.elementAt(i)).value);
    }
    call.add(tables.size());
    for (int i = 0; i < tables.size(); i++)
    {
      Table t = (Table) tables.elementAt(i);
      call.add(t.name).add(t.rows.size());
      for (int r = 0; r < t.rows.size(); r++)
      {
        String[] row = (String[]) t.rows.elementAt(r);
        for (int c = 0; c < row.length; c++)
        {
          call.add(row[c]);
        }
      }
    }
    Wire reply = exchange("Calling " + function, call);
    for (int n = reply.nextInt(); n > 0; n--)
    {
      String name = reply.next();
      String value = reply.next();
      for (int i = 0; i < response.size(); i++)
      {
        if (p(i).equals(name))
        {
          ((Field) response.elementAt(i)).value = value;
        }
      }
    }
    for (int n = reply.nextInt(); n > 0; n--)
    {
      String name = reply.next();
      int rows = reply.nextInt();
      for (int i = 0; i < tables.size(); i++)
      {
        Table t = (Table) tables.elementAt(i);
        if (t.name.equals(name))
        {
          t.rows.clear();
          t.row = 0;
          for (int r = 0; r < rows; r++)
          {
            String[] row = new String[t.columns.size()];
            for (int c = 0; c < row.length; c++)
            {
              row[c] = reply.next();
            }
            t.rows.add(row);
          }
        }
      }
    }
  }

  public int k()
  {
    return response.size();
  }

  public String p(int index)
  {
    return ((Field) response.elementAt(index)).name;
  }

  public int o(int index)
  {
    return ((Field) response.elementAt(index)).length;
  }

  public byte[] t(int index)
  {
    String value = ((Field) response.elementAt(index)).value;
    return tk.L(value == null ? "" : value);
  }

  public int bD()
  {
    return tables.size();
  }

  public void F(int index)
  {
    table = (Table) tables.elementAt(index);
  }

  public String bF()
  {
    return table.name;
  }

  public int c()
  {
    return table.columns.size();
  }

  public String d(int index)
  {
    return ((Field) table.columns.elementAt(index)).name;
  }

  public int b(int index)
  {
    return ((Field) table.columns.elementAt(index)).type;
  }

  public int c(int index)
  {
    return ((Field) table.columns.elementAt(index)).length;
  }

  public int l()
  {
    return table.rows.size();
  }

  /**
   * Makes the selected table as many rows long, adding empty rows or dropping the last ones.
   */
  public void u(int count)
  {
    while (table.rows.size() > count)
    {
      table.rows.removeElementAt(table.rows.size() - 1);
    }
    while (table.rows.size() < count)
    {
      String[] row = new String[table.columns.size()];
      java.util.Arrays.fill(row, "");
      table.rows.add(row);
    }
  }

  public void v(int index)
  {
    table.row = index;
  }

  public void b(int index, String value) throws RSBException
  {
    if (value.length() > c(index))
    {
      throw new sg("The value \"" + value + "\" for " + d(index) + " exceeds the maximum length of " + c(index) + ".");
    }
    ((String[]) table.rows.elementAt(table.row))[index] = value;
  }

  public byte[] f(int index)
  {
    return tk.L(((String[]) table.rows.elementAt(table.row))[index]);
  }
}
