/*
 * Stand-in for the host's item writer: writes the attributes of the running op's input item that
 * match the prefix input ('*' for all), leaving out the op's own inputs, in the format input: XML,
 * JSON, RSS, ATOM or VCARD (with cardpropertyonly, only the vCard properties).
 */
package XcoreXsapX10X5296;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBItem;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class ItemWriter
{
  private static final List<String> VCARD_PROPERTIES = Arrays.asList("FN", "N", "NICKNAME", "PHOTO", "BDAY", "ADR",
      "LABEL", "TEL", "EMAIL", "MAILER", "TZ", "GEO", "TITLE", "ROLE", "LOGO", "AGENT", "ORG", "CATEGORIES", "NOTE",
      "PRODID", "REV", "SORT-STRING", "SOUND", "UID", "URL", "CLASS", "KEY");

  private RSBContext context;

  private ItemWriter(RSBContext context)
  {
    this.context = context;
  }

  public static ItemWriter create(RSBContext context)
  {
    return new ItemWriter(context);
  }

  @SuppressWarnings("unchecked")
  public void write(Writer out) throws IOException
  {
    RSBItem item = context.getInputItem();
    String prefix = context.getInput("prefix");
    String[] found = item.listAttrs(prefix.endsWith("*") ? prefix : prefix + "*");
    Vector names = new Vector();
    for (int i = 0; i < found.length; i++)
    {
      if (!context.isInput(found[i]))
      {
        names.add(found[i]);
      }
    }
    String format = context.getInput("format").toUpperCase();
    boolean cardOnly = CoreUtils.toBoolean(context.getInput("cardpropertyonly"), false);
    String head = format.equals("RSS") ? "<rss version=\"2.0\">\n<channel>\n<item>\n"
      : format.equals("ATOM") ? "<feed xmlns=\"http://www.w3.org/2005/Atom\">\n<entry>\n" : "<item>\n";
    if (format.equals("JSON"))
    {
      out.write("{");
    }
    else if (format.equals("VCARD"))
    {
      out.write("BEGIN:VCARD\r\nVERSION:3.0\r\n");
    }
    else
    {
      out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + head);
    }
    for (int n = 0; n < names.size(); n++)
    {
      String name = (String) names.elementAt(n);
      int count = item.getAttrCount(name);
      if (format.equals("JSON"))
      {
        out.write((n > 0 ? ",\n  " : "\n  ") + json(name) + ": " + (count > 1 ? "[" : ""));
      }
      for (int v = 0; v < count; v++)
      {
        String value = item.getAttr(name, v);
        if (format.equals("JSON"))
        {
          out.write((v > 0 ? ", " : "") + json(value));
        }
        else if (format.equals("VCARD"))
        {
          String property = name.toUpperCase();
          if (!VCARD_PROPERTIES.contains(property))
          {
            if (cardOnly)
            {
              break;
            }
            property = "X-" + Utils.toIdentifier(property).replace('_', '-');
          }
          out.write(property + ":" + value.replace("\\", "\\\\").replace("\r\n", "\\n").replace("\n", "\\n") + "\r\n");
        }
        else if (format.equals("XML"))
        {
          out.write("  <attr name=\"" + xml(name) + "\">" + xml(value) + "</attr>\n");
        }
        else
        {
          String element = Utils.toIdentifier(name);
          out.write("  <" + element + ">" + xml(value) + "</" + element + ">\n");
        }
      }
      if (format.equals("JSON") && count > 1)
      {
        out.write("]");
      }
    }
    if (format.equals("JSON"))
    {
      out.write("\n}\n");
    }
    else if (format.equals("VCARD"))
    {
      out.write("END:VCARD\r\n");
    }
    else
    {
      out.write(format.equals("RSS") ? "</item>\n</channel>\n</rss>\n" : format.equals("ATOM") ? "</entry>\n</feed>\n" : "</item>\n");
    }
  }

  private static String xml(String value)
  {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
  }

  private static String json(String value)
  {
    StringBuilder s = new StringBuilder("\"");
    for (char c : value.toCharArray())
    {
      s.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : "" + c);
    }
    return s.append('"').toString();
  }
}
