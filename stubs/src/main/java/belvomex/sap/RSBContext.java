/*
 * Stand-in for the script engine's run context. It runs one op: inputs come from the input item or
 * else from the defaults that the op's info() declares; pushed items go to the caller's callback,
 * their names qualified with the op's ns prefix; op names resolve through the registration file
 * that the project ships (belvomex-ops.txt).
 */
package belvomex.sap;

import sapcore.ResultItem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RSBContext
{
  private static final Pattern TAG = Pattern.compile("<(input|ns)\\b(.*?)/>", Pattern.DOTALL);

  private RSBItem input;
  private ResultItem output = new ResultItem(null);
  private RSBLanguageService service;
  private RSBContext caller;
  private RSBCallback callback;
  private String prefix = null;
  private Hashtable defaults = new Hashtable();
  private Vector inputs = new Vector();

  /**
   * The context of the engine itself, from which ops are called.
   */
  public RSBContext(RSBLanguageService service)
  {
    this.input = new RSBItem();
    this.service = service;
  }

  @SuppressWarnings("unchecked")
  private RSBContext(RSBOperation op, RSBItem input, RSBContext caller, RSBCallback callback)
  {
    this(caller.service);
    this.input = input;
    this.caller = caller;
    this.callback = callback;
    // The markup is not well-formed XML, so each tag is read on its own.
    Matcher tag = TAG.matcher(op.info());
    while (tag.find())
    {
      if (tag.group(1).equals("ns"))
      {
        prefix = attr(tag.group(2), "prefix");
        continue;
      }
      String name = attr(tag.group(2), "name");
      if (name == null)
      {
        continue;
      }
      name = name.replace("#", "").toLowerCase();
      inputs.add(name);
      String def = attr(tag.group(2), "default|def");
      if (def != null && !defaults.containsKey(name))
      {
        defaults.put(name, def);
      }
    }
  }

  private static String attr(String tag, String key)
  {
    Matcher m = Pattern.compile("\\b(?:" + key + ")\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\"|([^\\s'\"/>]+))").matcher(tag);
    if (!m.find())
    {
      return null;
    }
    return m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
  }

  public String getInput(String name)
  {
    return getInput(name, 0);
  }

  public String getInput(String name, int index)
  {
    if (index == 0 && input.getAttrCount(name) == 0)
    {
      return (String) defaults.get(name.toLowerCase());
    }
    return input.getAttr(name, index);
  }

  public int getInputCount(String name)
  {
    return input.getAttrCount(name);
  }

  public RSBItem getInputItem()
  {
    return input;
  }

  /**
   * Whether the running op's info() declares an input of this name.
   */
  public boolean isInput(String name)
  {
    return inputs.contains(name.toLowerCase());
  }

  public void setOutput(String name, String value)
  {
    output.setAttr(name, value);
  }

  public RSBItem getOutputItem()
  {
    return output;
  }

  public RSBItem createItem()
  {
    return new RSBItem();
  }

  public Object getService(String name)
  {
    return "language.service".equals(name) ? service : null;
  }

  public void pushItem() throws RSBException
  {
    pushItem(null, null);
  }

  public void pushItem(String name, String description) throws RSBException
  {
    ResultItem item = new ResultItem(name);
    String[] names = output.listAttrs();
    for (int i = 0; i < names.length; i++)
    {
      String qualified = prefix != null && names[i].indexOf(':') < 0 ? prefix + ":" + names[i] : names[i];
      for (int v = 0; v < output.getAttrCount(names[i]); v++)
      {
        item.setAttr(qualified + "#", output.getAttr(names[i], v));
      }
    }
    output = new ResultItem(null);
    caller.deliver(item, callback);
  }

  /**
   * While the callback runs, the pushed item is this context's output item.
   */
  private void deliver(ResultItem item, RSBCallback callback) throws RSBException
  {
    ResultItem own = output;
    output = item;
    try
    {
      callback.fireItem(item);
    }
    finally
    {
      output = own;
    }
  }

  public void call(String opName, RSBItem item, RSBCallback callback) throws RSBException
  {
    call(create(opName), item, callback);
  }

  public void call(RSBOperation op, RSBItem item, RSBCallback callback) throws RSBException
  {
    op.exec(new RSBContext(op, item, this, callback));
  }

  @SuppressWarnings("unchecked")
  public RSBItem[] getFeed(String opName, RSBItem item) throws RSBException
  {
    final Vector items = new Vector();
    call(opName, item, new RSBCallback()
    {
      public void fireItem(RSBItem pushed)
      {
        items.add(pushed);
      }
    });
    return (RSBItem[]) items.toArray(new RSBItem[0]);
  }

  /**
   * An op's name is a registered prefix followed by the name of its class in that prefix's package.
   */
  private static RSBOperation create(String opName) throws RSBException
  {
    Vector ops = registered("op");
    for (int i = 0; i < ops.size(); i++)
    {
      String[] entry = (String[]) ops.elementAt(i);
      if (opName.startsWith(entry[1]))
      {
        try
        {
          return (RSBOperation) Class.forName(entry[2] + "." + opName.substring(entry[1].length()))
            .getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
          break;
        }
      }
    }
    throw new RSBException("Unknown operation: " + opName);
  }

  /**
   * The registration file's lines of one kind, in file order, each split at white space.
   */
  @SuppressWarnings("unchecked")
  static Vector registered(String kind) throws RSBException
  {
    Vector found = new Vector();
    try (InputStream in = RSBContext.class.getResourceAsStream("/belvomex-ops.txt"))
    {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      for (String line = reader.readLine(); line != null; line = reader.readLine())
      {
        String[] entry = line.trim().split("\\s+");
        if (entry[0].equals(kind))
        {
          found.add(entry);
        }
      }
    }
    catch (Exception e)
    {
      throw new RSBException("Unable to read the registration file belvomex-ops.txt: " + e.getMessage());
    }
    return found;
  }
}
