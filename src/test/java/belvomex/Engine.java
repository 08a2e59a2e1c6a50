package belvomex;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;
import belvomex.sap.RSBItem;
import belvomex.sap.RSBLanguageService;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.Arrays;
import java.util.Vector;

import sapsystem.SapSystem;

/**
 * Runs ops as the engine does, against the SAP system stand-in, which it starts once.
 */
public class Engine
{
  private static int systemNumber = -1;

  public static synchronized int systemNumber() throws IOException
  {
    for (int n = 60; systemNumber < 0; n++)
    {
      try
      {
        SapSystem.start(3300 + n, "stubs/sap-data.txt");
        systemNumber = n;
      }
      catch (BindException e)
      {
        if (n == 99)
        {
          throw e;
        }
      }
    }
    return systemNumber;
  }

  public static String url() throws IOException
  {
    return "http://127.0.0.1:" + (3300 + systemNumber()) + "/sap/bc/soap/rfc";
  }

  /**
   * The logon inputs of the sap ops, but for those that more gives, followed by more.
   */
  public static String[] logon(String... more) throws IOException
  {
    Vector<String> inputs = new Vector<String>();
    String given = "," + String.join(",", more).replaceAll("=[^,]*", "") + ",";
    for (String input : new String[] {"host=127.0.0.1", "systemnumber=" + systemNumber(), "client=800", "user=DEVELOPER", "password=Secret1"})
    {
      if (!given.contains("," + input.substring(0, input.indexOf('=')) + ","))
      {
        inputs.add(input);
      }
    }
    inputs.addAll(Arrays.asList(more));
    return inputs.toArray(new String[0]);
  }

  /**
   * The driver's connection properties with a Location, followed by more ("Name=Value;...").
   */
  public static String connection(File location, String more) throws IOException
  {
    return "Location=" + location + ";Host=127.0.0.1;SystemNumber=" + systemNumber()
      + ";Client=800;User=DEVELOPER;Password=Secret1" + more;
  }

  public static String[] concat(String[] inputs, String... more)
  {
    String[] all = Arrays.copyOf(inputs, inputs.length + more.length);
    System.arraycopy(more, 0, all, inputs.length, more.length);
    return all;
  }

  /**
   * An item of name=value inputs; a name given twice gets both values.
   */
  public static RSBItem item(String... inputs)
  {
    RSBItem item = new RSBItem();
    for (String input : inputs)
    {
      int eq = input.indexOf('=');
      item.setAttr(input.substring(0, eq) + "#", input.substring(eq + 1));
    }
    return item;
  }

  public static RSBContext engine(String connection) throws RSBException
  {
    return new RSBContext(new RSBLanguageService(connection));
  }

  public static RSBItem[] run(String op, String... inputs) throws RSBException
  {
    return feed(null, op, inputs);
  }

  public static RSBItem[] feed(String connection, String op, String... inputs) throws RSBException
  {
    return engine(connection).getFeed(op, item(inputs));
  }

  /**
   * The values of one attribute across the items.
   */
  public static String[] values(RSBItem[] items, String name)
  {
    String[] values = new String[items.length];
    for (int i = 0; i < items.length; i++)
    {
      values[i] = items[i].getAttr(name);
    }
    return values;
  }
}
