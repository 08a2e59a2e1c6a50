/*
 * Stand-in for the driver's generic op that reads a table: it runs the table's schema,
 * Location/<table>.rsd, which the sapado ops write. Its input defaults and top-level rsb:set
 * elements make the input item; its GET script runs rsb:set, and rsb:call with rsb:map and
 * rsb:push for each item that the called op pushes. While the last row of a page carries
 * rows@next, the script runs again from there.
 */
package sapcore;

import XcoreXsapX10X5296.AttrSequence;
import XcoreXsapX10X5296.QueryAttrs;

import belvomex.sap.RSBCallback;
import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBItem;
import belvomex.sap.RSBOperation;

import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetDataOperation implements RSBOperation
{
  private String next = null;

  public String info()
  {
    return "<rsb:info desc='Reads the rows of a table through its schema.'>"
      + "<input name='table' desc='The table.' required='true'/>"
      + "<input name='rows@next' desc='Where the next page of rows starts.'/>"
      + "<output name='*' desc='The columns of the rows.'/>"
      + "</rsb:info>";
  }

  public void exec(RSBContext context) throws RSBException
  {
    run(context, context.getInput("table"));
  }

  /**
   * Gives _query what it lacks (the table, all columns and a hash code of its own), then runs the
   * table's schema.
   */
  protected void run(RSBContext context, String table) throws RSBException
  {
    QueryAttrs query = new QueryAttrs();
    String[][] defaults = {{"table", table}, {"selectcolumns", "*"}, {"_hashcode", UUID.randomUUID().toString()}};
    for (int i = 0; i < defaults.length; i++)
    {
      if (query.getAttr(defaults[i][0], new AttrSequence(0)) == null)
      {
        query.setAttr(defaults[i][0], defaults[i][1]);
      }
    }
    Element schema = CoreUtils.readSchema(context, table);
    RSBItem input = context.createItem();
    CoreUtils.copyAttributes(context.getInputItem(), input, true);
    NodeList inputs = schema.getElementsByTagName("input");
    for (int i = 0; i < inputs.getLength(); i++)
    {
      Element declared = (Element) inputs.item(i);
      if (declared.hasAttribute("default") && input.getAttrCount(declared.getAttribute("name")) == 0)
      {
        input.setAttr(declared.getAttribute("name"), declared.getAttribute("default"));
      }
    }
    Element get = null;
    Vector children = CoreUtils.children(schema);
    for (int i = 0; i < children.size(); i++)
    {
      Element child = (Element) children.elementAt(i);
      if (child.getTagName().equals("rsb:set"))
      {
        input.setAttr(child.getAttribute("attr"), child.getAttribute("value"));
      }
      else if (child.getTagName().equals("rsb:script") && child.getAttribute("method").equalsIgnoreCase("GET"))
      {
        get = child;
      }
    }
    if (get == null)
    {
      throw new CoreException("The schema of " + table + " has no GET script.");
    }
    while (true)
    {
      next = null;
      runScript(context, get, input);
      if (next == null)
      {
        break;
      }
      input.setAttr("rows@next", next);
    }
  }

  private void runScript(final RSBContext context, Element script, RSBItem input) throws RSBException
  {
    Vector steps = CoreUtils.children(script);
    for (int i = 0; i < steps.size(); i++)
    {
      final Element step = (Element) steps.elementAt(i);
      if (step.getTagName().equals("rsb:set"))
      {
        input.setAttr(step.getAttribute("attr"), step.getAttribute("value"));
      }
      else if (step.getTagName().equals("rsb:call"))
      {
        context.call(step.getAttribute("op"), input, new RSBCallback()
        {
          public void fireItem(RSBItem item) throws RSBException
          {
            Hashtable items = new Hashtable();
            items.put(step.getAttribute("out"), item);
            Vector actions = CoreUtils.children(step);
            for (int a = 0; a < actions.size(); a++)
            {
              Element action = (Element) actions.elementAt(a);
              if (action.getTagName().equals("rsb:map"))
              {
                map(items, action);
              }
              else if (action.getTagName().equals("rsb:push"))
              {
                if (action.hasAttribute("item"))
                {
                  ((ResultItem) context.getOutputItem()).getRecord().setValues((RSBItem) items.get(action.getAttribute("item")));
                }
                next = context.getOutputItem().getAttr("rows@next");
                push(context);
              }
            }
          }
        });
      }
    }
  }

  /**
   * map='target = source', each with one '*': "* = sap:*" copies sap:NAME to NAME.
   */
  @SuppressWarnings("unchecked")
  private static void map(Hashtable items, Element action)
  {
    RSBItem from = (RSBItem) items.get(action.getAttribute("from"));
    if (!items.containsKey(action.getAttribute("to")))
    {
      items.put(action.getAttribute("to"), new RSBItem());
    }
    RSBItem to = (RSBItem) items.get(action.getAttribute("to"));
    String[] spec = action.getAttribute("map").split("=");
    String target = spec[0].trim();
    String source = spec[1].trim();
    int star = source.indexOf('*');
    String[] names = from.listAttrs(source);
    for (int n = 0; n < names.length; n++)
    {
      String name = target.replace("*", names[n].substring(star, names[n].length() - (source.length() - star - 1)));
      for (int v = 0; v < from.getAttrCount(names[n]); v++)
      {
        to.setAttr(name + (v > 0 ? "#" : ""), from.getAttr(names[n], v));
      }
    }
  }

  /**
   * Pushes a row of the table.
   */
  protected void push(RSBContext context) throws RSBException
  {
    context.pushItem();
  }
}
