/*
 * Stand-in for the SAP query client component: lists, loads and executes the SAP queries of the
 * SAP system stand-in in the global (1) or local (0) work area.
 */
package XcoreXsapX10X5296;

import belvomex.sap.RSBException;

import sapsystem.Wire;

import java.util.Vector;

@SuppressWarnings("unchecked")
public class uab extends SapLogon
{
  private int area = 1;
  private String group = "";
  private String query = "";
  private String variant = "";
  private int maxRows = 0;
  private Vector queries = new Vector();
  private Vector outputs = new Vector();
  private Vector selections = new Vector();
  private Vector ranges = new Vector();
  private int selection = 0;
  private String[] columns = new String[0];
  private Vector rows = new Vector();
  private int row = 0;

  public uab(fi listener)
  {
    super(listener);
  }

  public void bY()
  {
    reset();
    area = 1;
    group = query = variant = "";
    maxRows = 0;
    queries.clear();
    outputs.clear();
    selections.clear();
    ranges.clear();
  }

  public String T(String setting)
  {
    return setting(setting);
  }

  public void D(String value)
  {
    options = value;
  }

  public void p(int type)
  {
    connectionType = type;
  }

  public void q(int value)
  {
    systemNumber = value;
  }

  public void bX() throws RSBException
  {
    open();
  }

  public void bR()
  {
    close();
  }

  public void E(int workArea)
  {
    area = workArea;
  }

  public void P(String userGroup)
  {
    group = userGroup;
  }

  public void b(String name)
  {
    query = name;
  }

  private Wire ask(String command)
  {
    return new Wire().add(command).add(area == 1 ? "G" : "L").add(group).add(query);
  }

  /**
   * Lists the queries whose user group and name match the patterns: one result a query and
   * variant.
   */
  public void bZ() throws RSBException
  {
    Wire reply = exchange("Listing the queries " + query + " of user group " + group, ask("QLIST"));
    queries.clear();
    for (int n = reply.nextInt(); n > 0; n--)
    {
      queries.add(new String[] {reply.next(), reply.next(), reply.next()});
    }
  }

  public int d()
  {
    return queries.size();
  }

  public String g(int index)
  {
    return ((String[]) queries.elementAt(index))[0];
  }

  public String h(int index)
  {
    return ((String[]) queries.elementAt(index))[1];
  }

  public String i(int index)
  {
    return ((String[]) queries.elementAt(index))[2];
  }

  /**
   * Loads the query's output fields and selections; no selection has a range yet.
   */
  public void bV() throws RSBException
  {
    Wire reply = exchange("Loading the query " + query + " of user group " + group, ask("QLOAD"));
    outputs.clear();
    selections.clear();
    ranges.clear();
    for (int n = reply.nextInt(); n > 0; n--)
    {
      outputs.add(new String[] {reply.next(), reply.next(), reply.next(), reply.next(), reply.next()});
    }
    for (int n = reply.nextInt(); n > 0; n--)
    {
      selections.add(new String[] {reply.next(), reply.next(), reply.next(), reply.next(), reply.next(), reply.next()});
    }
  }

  private String output(int index, int part)
  {
    return ((String[]) outputs.elementAt(index))[part];
  }

  public int c()
  {
    return outputs.size();
  }

  public String e(int index)
  {
    return output(index, 0);
  }

  public int f(int index)
  {
    return CoreUtils.toInt(output(index, 1));
  }

  public String c(int index)
  {
    return output(index, 2);
  }

  public int b(int index)
  {
    return CoreUtils.toInt(output(index, 3));
  }

  public int d(int index)
  {
    return CoreUtils.toInt(output(index, 4));
  }

  public int X()
  {
    return selections.size();
  }

  public void r(int index) throws RSBException
  {
    if (index < 0 || index >= selections.size())
    {
      throw new sg("The query " + query + " has no selection " + index + ".");
    }
    selection = index;
  }

  private String selected(int part)
  {
    return ((String[]) selections.elementAt(selection))[part];
  }

  public String ab()
  {
    return selected(0);
  }

  public int ac()
  {
    return CoreUtils.toInt(selected(1));
  }

  public String aa()
  {
    return selected(2);
  }

  public int Y()
  {
    return CoreUtils.toInt(selected(3));
  }

  public int ad()
  {
    return CoreUtils.toInt(selected(4));
  }

  public String ae()
  {
    return selected(5);
  }

  public void a(int max)
  {
    maxRows = max;
  }

  /**
   * Adds a range to the selected selection: option 0 to 9 is EQ NE GT LT GE LE BT NB CP NP, sign 0
   * includes and 1 excludes.
   */
  public void a(String high, String low, int option, int sign)
  {
    ranges.add(new String[] {"" + selection, "" + sign, "" + option, low, high});
  }

  public void Q(String name)
  {
    variant = name;
  }

  public void bT() throws RSBException
  {
    Wire execute = ask("QEXEC").add(variant).add(maxRows).add(ranges.size());
    for (int i = 0; i < ranges.size(); i++)
    {
      String[] range = (String[]) ranges.elementAt(i);
      for (int p = 0; p < range.length; p++)
      {
        execute.add(range[p]);
      }
    }
    Wire reply = exchange("Executing the query " + query, execute);
    columns = new String[reply.nextInt()];
    for (int c = 0; c < columns.length; c++)
    {
      columns[c] = reply.next();
    }
    rows.clear();
    row = 0;
    for (int n = reply.nextInt(); n > 0; n--)
    {
      String[] values = new String[columns.length];
      for (int c = 0; c < values.length; c++)
      {
        values[c] = reply.next();
      }
      rows.add(values);
    }
  }

  public int g()
  {
    return rows.size();
  }

  public void o(int index)
  {
    row = index;
  }

  public int f()
  {
    return columns.length;
  }

  public String l(int index)
  {
    return columns[index];
  }

  public byte[] n(int index)
  {
    return tk.L(((String[]) rows.elementAt(row))[index]);
  }
}
