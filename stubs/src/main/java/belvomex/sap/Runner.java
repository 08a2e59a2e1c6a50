/*
 * Stand-in for the script engine's command line: runs one op by name and prints each item that it
 * pushes, its name and then one "attr = value" line per value.
 *
 *   java -cp target/classes belvomex.sap.Runner [--connection "Name=Value;..."] opName name=value ...
 *
 * A name given twice gets both values.
 */
package belvomex.sap;

import sapcore.ResultItem;

public class Runner
{
  public static void main(String[] args) throws Exception
  {
    int a = 0;
    String connection = null;
    if (args.length > 1 && args[0].equals("--connection"))
    {
      connection = args[1];
      a = 2;
    }
    if (a >= args.length)
    {
      System.err.println("usage: Runner [--connection \"Name=Value;...\"] opName [name=value ...]");
      System.exit(2);
    }
    String opName = args[a];
    RSBItem input = new RSBItem();
    for (a++; a < args.length; a++)
    {
      int eq = args[a].indexOf('=');
      if (eq <= 0)
      {
        System.err.println("Inputs are given as name=value: " + args[a]);
        System.exit(2);
      }
      input.setAttr(args[a].substring(0, eq) + "#", args[a].substring(eq + 1));
    }
    try
    {
      new RSBContext(new RSBLanguageService(connection)).call(opName, input, new RSBCallback()
      {
        public void fireItem(RSBItem item)
        {
          String name = ((ResultItem) item).getName();
          System.out.println(name == null ? "item" : name);
          String[] names = item.listAttrs();
          for (int i = 0; i < names.length; i++)
          {
            for (int v = 0; v < item.getAttrCount(names[i]); v++)
            {
              System.out.println("  " + names[i] + " = " + item.getAttr(names[i], v));
            }
          }
        }
      });
    }
    catch (RSBException e)
    {
      System.err.println((e.getCode() == null ? "" : e.getCode() + ": ") + e.getMessage());
      System.exit(1);
    }
  }
}
