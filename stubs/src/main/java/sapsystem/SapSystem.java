/*
 * Stand-in for an SAP system: a server on 127.0.0.1 that the client components okb, uab and tob
 * talk to in the stubs' own protocol (Wire). It checks logons against the users of its data file
 * and computes, from each request and the tables of that file, the function modules
 * RFC_READ_TABLE, Z_CUSTOM_READ_TABLE, RFC_FUNCTION_SEARCH, DDIF_FIELDINFO_GET and
 * STFC_CONNECTION, its SAP queries, and ABAP programs made of WRITE statements.
 *
 *   java -cp target/classes sapsystem.SapSystem <port> [stubs/sap-data.txt]
 *
 * The components connect to port 3300 + the system number.
 */
package sapsystem;

import XcoreXsapX10X5296.sya;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves logons and requests on the loopback address in the stubs' own Wire protocol, one daemon
 * thread per connection, answering from users, functions, tables and queries loaded once from a
 * line-based data file. Each request starts with a command, and every command except LOGON and BYE
 * needs a logged-on session. A failure comes back as an ERR reply with a code and a text, and the
 * connection stays open. CALL picks its work by function name, and only a few function modules
 * have code here, so any other defined one answers with no exports and returns the tables it was
 * sent.
 */
@SuppressWarnings("unchecked")
public class SapSystem
{
  private static final String TYPES = "C0 D1 P2 T3 X4 h5 N6 F7 I8 s9 b10 u17 g29 y30";
  private static final String OPTIONS = "EQ NE GT LT GE LE BT NB CP NP";
  private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|<=|>=|<>|[()=<>]|[^\\s()=<>']+");

  private String systemId = "";
  private Vector users = new Vector();
  private Vector functions = new Vector();
  private Hashtable tables = new Hashtable();
  private Vector queries = new Vector();

  /** A function module: its IMPORT, EXPORT and TABLES records, with COLUMN records under each table. */
  static class Function
  {
    String[] record;
    Vector imports = new Vector();
    Vector exports = new Vector();
    Vector tables = new Vector();
  }

  static class TableParam
  {
    String name;
    boolean in;
    Vector columns = new Vector();
  }

  /** A table with its dictionary fields (FIELDNAME DATATYPE INTTYPE LENG INTLEN OUTPUTLEN DECIMALS KEYFLAG FIELDTEXT). */
  static class DbTable
  {
    String name;
    Vector fields = new Vector();
    Vector rows = new Vector();

    int index(String fieldName)
    {
      for (int i = 0; i < fields.size(); i++)
      {
        if (((String[]) fields.elementAt(i))[0].equalsIgnoreCase(fieldName))
        {
          return i;
        }
      }
      return -1;
    }
  }

  static class Query
  {
    String[] record;
    DbTable table;
    Vector outputs = new Vector();
    Vector selections = new Vector();
    Vector variants = new Vector();
  }

  static class SapError extends Exception
  {
    int code;

    SapError(int code, String message)
    {
      super(message);
      this.code = code;
    }
  }

  public SapSystem(String dataFile) throws IOException
  {
    Function function = null;
    TableParam tableParam = null;
    DbTable table = null;
    Query query = null;
    for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8))
    {
      if (line.trim().length() == 0 || line.startsWith("#"))
      {
        continue;
      }
      String[] f = line.split("\\|", -1);
      switch (f[0])
      {
        case "SYSTEM": systemId = f[1]; break;
        case "USER": users.add(f); break;
        case "FUNCTION": function = new Function(); function.record = f; functions.add(function); break;
        case "IMPORT": function.imports.add(f); break;
        case "EXPORT": function.exports.add(f); break;
        case "TABLES":
          tableParam = new TableParam();
          tableParam.name = f[1];
          tableParam.in = f[2].equals("IN");
          function.tables.add(tableParam);
          break;
        case "COLUMN": tableParam.columns.add(f); break;
        case "DBTABLE": table = new DbTable(); table.name = f[1]; tables.put(f[1], table); break;
        case "DBFIELD": table.fields.add(Arrays.copyOfRange(f, 1, f.length)); break;
        case "DBROW": table.rows.add(Arrays.copyOfRange(f, 1, f.length)); break;
        case "QUERY": query = new Query(); query.record = f; query.table = (DbTable) tables.get(f[4]); queries.add(query); break;
        case "QOUTPUT": query.outputs.add(f); break;
        case "QSELECT": query.selections.add(f); break;
        case "QVARIANT": query.variants.add(f); break;
        default: throw new IOException("Unknown record in " + dataFile + ": " + line);
      }
    }
  }

  public static void main(String[] args) throws Exception
  {
    start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/sap-data.txt");
    System.out.println("SAP system stand-in listening on 127.0.0.1:" + args[0]);
    Thread.currentThread().join();
  }

  /**
   * Loads the data and serves on the port until the process ends.
   */
  public static ServerSocket start(int port, String dataFile) throws IOException
  {
    final SapSystem system = new SapSystem(dataFile);
    final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread accept = new Thread(() -> {
      try
      {
        while (true)
        {
          Socket socket = server.accept();
          Thread session = new Thread(() -> system.serve(socket));
          session.setDaemon(true);
          session.start();
        }
      }
      catch (IOException e)
      {
        // the server socket was closed
      }
    });
    accept.setDaemon(true);
    accept.start();
    return server;
  }

  private void serve(Socket socket)
  {
    // client, user, language
    String[] session = null;
    try (Socket s = socket)
    {
      DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      while (true)
      {
        Wire request = Wire.receive(in);
        String command = request.next();
        if (command.equals("BYE"))
        {
          return;
        }
        Wire reply = new Wire().add("OK");
        try
        {
          if (command.equals("LOGON"))
          {
            session = logon(request, reply);
          }
          else if (session == null)
          {
            throw new SapError(2, "The connection is not logged on.");
          }
          else if (command.equals("META"))
          {
            describe(function(request.next()), reply);
          }
          else if (command.equals("CALL"))
          {
            call(session, request, reply);
          }
          else if (command.equals("ABAP"))
          {
            reply.add(abap(request.next()));
          }
          else if (command.equals("QLIST"))
          {
            listQueries(request, reply);
          }
          else if (command.equals("QLOAD"))
          {
            loadQuery(request, reply);
          }
          else if (command.equals("QEXEC"))
          {
            executeQuery(request, reply);
          }
          else
          {
            throw new SapError(2, "Unknown request " + command + ".");
          }
        }
        catch (SapError e)
        {
          reply = new Wire().add("ERR").add(e.code).add(e.getMessage());
        }
        reply.send(out);
      }
    }
    catch (IOException e)
    {
      // the client went away
    }
  }

  private String[] logon(Wire request, Wire reply) throws SapError
  {
    String client = request.next();
    String user = request.next();
    String password = request.next();
    String language = request.next();
    boolean clientKnown = false;
    for (int i = 0; i < users.size(); i++)
    {
      String[] u = (String[]) users.elementAt(i);
      clientKnown |= u[1].equals(client);
      if (u[1].equals(client) && u[2].equalsIgnoreCase(user) && u[3].equals(password))
      {
        reply.add(systemId);
        // An empty language becomes E here, where SAP would use the system's default logon
        // language.
        return new String[] {client, u[2], language.length() == 0 ? "E" : language};
      }
    }
    throw new SapError(1, clientKnown ? "Name or password is incorrect (repeat logon)"
      : "Client " + client + " is not available in this system");
  }

  private Function function(String name) throws SapError
  {
    for (int i = 0; i < functions.size(); i++)
    {
      Function f = (Function) functions.elementAt(i);
      if (f.record[1].equalsIgnoreCase(name))
      {
        return f;
      }
    }
    throw new SapError(2, "Function module \"" + name + "\" not found");
  }

  private static SapError exception(String name, String text)
  {
    return new SapError(3, name + ": " + text);
  }

  private static int typeCode(String type)
  {
    for (String t : TYPES.split(" "))
    {
      if (t.substring(0, 1).equals(type))
      {
        return Integer.parseInt(t.substring(1));
      }
    }
    return 0;
  }

  private static int toInt(String value)
  {
    return value.trim().length() == 0 ? 0 : Integer.parseInt(value.trim());
  }

  private static void describe(Vector params, Wire reply)
  {
    reply.add(params.size());
    for (int i = 0; i < params.size(); i++)
    {
      String[] p = (String[]) params.elementAt(i);
      reply.add(p[1]).add(typeCode(p[2])).add(p[3]);
    }
  }

  /**
   * The interface: request parameters, among them the tables that the caller fills (type 5),
   * response parameters, and the tables with their columns.
   */
  private void describe(Function f, Wire reply)
  {
    Vector imports = new Vector(f.imports);
    for (int i = 0; i < f.tables.size(); i++)
    {
      TableParam t = (TableParam) f.tables.elementAt(i);
      int width = 0;
      for (int c = 0; c < t.columns.size(); c++)
      {
        width += toInt(((String[]) t.columns.elementAt(c))[3]);
      }
      if (t.in)
      {
        imports.add(new String[] {"TABLES", t.name, "h", "" + width});
      }
    }
    describe(imports, reply);
    describe(f.exports, reply);
    reply.add(f.tables.size());
    for (int i = 0; i < f.tables.size(); i++)
    {
      TableParam t = (TableParam) f.tables.elementAt(i);
      reply.add(t.name);
      describe(t.columns, reply);
    }
  }

  private void call(String[] session, Wire request, Wire reply) throws SapError
  {
    Function f = function(request.next());
    Hashtable params = new Hashtable();
    for (int n = request.nextInt(); n > 0; n--)
    {
      params.put(request.next().toUpperCase(), request.next());
    }
    Hashtable rows = new Hashtable();
    for (int n = request.nextInt(); n > 0; n--)
    {
      TableParam t = tableParam(f, request.next());
      Vector list = new Vector();
      for (int r = request.nextInt(); r > 0; r--)
      {
        Hashtable row = new Hashtable();
        for (int c = 0; c < t.columns.size(); c++)
        {
          row.put(((String[]) t.columns.elementAt(c))[1], request.next());
        }
        list.add(row);
      }
      rows.put(t.name, list);
    }
    Hashtable exports = new Hashtable();
    String name = f.record[1];
    if (name.equals("RFC_READ_TABLE") || name.equals("Z_CUSTOM_READ_TABLE"))
    {
      readTable(params, rows, exports, name.equals("Z_CUSTOM_READ_TABLE"));
    }
    else if (name.equals("RFC_FUNCTION_SEARCH"))
    {
      searchFunctions(params, rows);
    }
    else if (name.equals("DDIF_FIELDINFO_GET"))
    {
      fieldInfo(session, params, rows);
    }
    else if (name.equals("STFC_CONNECTION"))
    {
      // RESPTEXT holds only the system id, client and user, in the stub's own wording rather than
      // the text that SAP's STFC_CONNECTION returns.
      exports.put("ECHOTEXT", param(params, "REQUTEXT"));
      exports.put("RESPTEXT", "SAP system " + systemId + ", client " + session[0] + ", user " + session[1]);
    }
    reply.add(exports.size());
    for (Object key : exports.keySet())
    {
      reply.add(key).add(exports.get(key));
    }
    reply.add(f.tables.size());
    for (int i = 0; i < f.tables.size(); i++)
    {
      TableParam t = (TableParam) f.tables.elementAt(i);
      Vector list = rows(rows, t.name);
      reply.add(t.name).add(list.size());
      for (int r = 0; r < list.size(); r++)
      {
        for (int c = 0; c < t.columns.size(); c++)
        {
          reply.add(((Hashtable) list.elementAt(r)).get(((String[]) t.columns.elementAt(c))[1]));
        }
      }
    }
  }

  private static TableParam tableParam(Function f, String name) throws SapError
  {
    for (int i = 0; i < f.tables.size(); i++)
    {
      if (((TableParam) f.tables.elementAt(i)).name.equalsIgnoreCase(name))
      {
        return (TableParam) f.tables.elementAt(i);
      }
    }
    throw new SapError(2, "Function module " + f.record[1] + " has no table " + name);
  }

  private static String param(Hashtable params, String name)
  {
    return params.containsKey(name) ? ((String) params.get(name)).trim() : "";
  }

  private static Hashtable row(String... pairs)
  {
    Hashtable row = new Hashtable();
    for (int i = 0; i < pairs.length; i += 2)
    {
      row.put(pairs[i], pairs[i + 1]);
    }
    return row;
  }

  private static Vector rows(Hashtable tables, String name)
  {
    return tables.containsKey(name) ? (Vector) tables.get(name) : new Vector();
  }

  /**
   * RFC_READ_TABLE, and without the 512 byte limit and with TABLE_ROWS the custom read function,
   * which makes each field as wide as its OUTPUTLEN instead of its LENG.
   */
  private void readTable(Hashtable params, Hashtable rows, Hashtable exports, boolean custom) throws SapError
  {
    DbTable table = (DbTable) tables.get(param(params, "QUERY_TABLE").toUpperCase());
    if (table == null)
    {
      throw exception("TABLE_NOT_AVAILABLE", "Table " + param(params, "QUERY_TABLE") + " is not available");
    }
    Vector fields = new Vector();
    Vector asked = rows(rows, "FIELDS");
    for (int i = 0; i < asked.size(); i++)
    {
      String name = ((String) ((Hashtable) asked.elementAt(i)).get("FIELDNAME")).trim();
      if (table.index(name) < 0)
      {
        throw exception("FIELD_NOT_VALID", "Field " + name + " is not in table " + table.name);
      }
      fields.add(table.fields.elementAt(table.index(name)));
    }
    if (fields.isEmpty())
    {
      fields.addAll(table.fields);
    }
    String delimiter = param(params, "DELIMITER");
    Vector fieldRows = new Vector();
    int offset = 0;
    for (int i = 0; i < fields.size(); i++)
    {
      String[] field = (String[]) fields.elementAt(i);
      int width = toInt(field[custom ? 5 : 3]);
      fieldRows.add(row("FIELDNAME", field[0], "OFFSET", String.format("%06d", offset), "LENGTH",
        String.format("%06d", width), "TYPE", field[2], "FIELDTEXT", field[8]));
      offset += width + delimiter.length();
    }
    int rowWidth = offset - delimiter.length();
    if (!custom && rowWidth > 512)
    {
      throw exception("DATA_BUFFER_EXCEEDED", "The selected fields make rows of " + rowWidth + " bytes; at most 512 fit.");
    }
    StringBuilder where = new StringBuilder();
    Vector options = rows(rows, "OPTIONS");
    for (int i = 0; i < options.size(); i++)
    {
      where.append(((Hashtable) options.elementAt(i)).get("TEXT")).append(' ');
    }
    Vector matching = new Vector();
    Condition condition = new Condition(table, where.toString());
    for (int r = 0; r < table.rows.size(); r++)
    {
      if (condition.test((String[]) table.rows.elementAt(r)))
      {
        matching.add(table.rows.elementAt(r));
      }
    }
    if (custom)
    {
      exports.put("TABLE_ROWS", "" + matching.size());
    }
    int count = toInt(param(params, "ROWCOUNT"));
    Vector data = new Vector();
    for (int r = toInt(param(params, "ROWSKIPS")); param(params, "NO_DATA").length() == 0 && r < matching.size()
      && (count <= 0 || data.size() < count); r++)
    {
      String[] values = (String[]) matching.elementAt(r);
      StringBuilder wa = new StringBuilder();
      for (int i = 0; i < fields.size(); i++)
      {
        String[] field = (String[]) fields.elementAt(i);
        wa.append(i > 0 ? delimiter : "").append(format(field, values[table.index(field[0])], toInt(field[custom ? 5 : 3])));
      }
      data.add(row("WA", wa.toString().stripTrailing()));
    }
    rows.put("FIELDS", fieldRows);
    rows.put("DATA", data);
  }

  /**
   * A value as it stands in a row of DATA: numbers right-aligned with a trailing minus sign.
   */
  private static String format(String[] field, String value, int width)
  {
    boolean number = field[2].equals("P") || field[2].equals("I");
    if (number && value.length() > 0)
    {
      BigDecimal decimal = new BigDecimal(value).setScale(toInt(field[6]));
      value = decimal.abs().toPlainString() + (decimal.signum() < 0 ? "-" : "");
    }
    if (value.length() >= width)
    {
      return value.substring(0, width);
    }
    String pad = " ".repeat(width - value.length());
    return number ? pad + value : value + pad;
  }

  /**
   * Compares as decimal numbers when both values parse as numbers and as Java strings otherwise,
   * so the field's dictionary type plays no part, whereas SAP compares by the field's type; for
   * example, '10' and '9' compare as numbers here even in a character field.
   */
  private static int compare(String a, String b)
  {
    try
    {
      return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
    }
    catch (NumberFormatException e)
    {
      return a.compareTo(b);
    }
  }

  /**
   * Matches a pattern in which any stands for any text and one for one character.
   */
  private static boolean like(String value, String pattern, char any, char one)
  {
    StringBuilder regex = new StringBuilder();
    for (char c : pattern.toCharArray())
    {
      regex.append(c == any ? ".*" : c == one ? "." : Pattern.quote("" + c));
    }
    return value.matches(regex.toString());
  }

  /**
   * The WHERE condition of RFC_READ_TABLE's OPTIONS: comparisons of a field with a literal, joined
   * by AND, OR and NOT, with parentheses.
   */
  static class Condition
  {
    private DbTable table;
    private String text;
    private Vector tokens = new Vector();
    private int pos;
    private String[] row;

    Condition(DbTable table, String text)
    {
      this.table = table;
      this.text = text.trim();
      Matcher m = TOKEN.matcher(text);
      while (m.find())
      {
        tokens.add(m.group());
      }
    }

    boolean test(String[] row) throws SapError
    {
      this.row = row;
      pos = 0;
      boolean result = tokens.isEmpty() || or();
      if (pos < tokens.size())
      {
        throw invalid();
      }
      return result;
    }

    private SapError invalid()
    {
      return exception("OPTION_NOT_VALID", "The condition \"" + text + "\" is not valid");
    }

    private String peek()
    {
      return pos < tokens.size() ? (String) tokens.elementAt(pos) : "";
    }

    private String take() throws SapError
    {
      if (pos >= tokens.size())
      {
        throw invalid();
      }
      return (String) tokens.elementAt(pos++);
    }

    private boolean or() throws SapError
    {
      boolean result = and();
      while (peek().equalsIgnoreCase("OR"))
      {
        pos++;
        result = and() | result;
      }
      return result;
    }

    private boolean and() throws SapError
    {
      boolean result = not();
      while (peek().equalsIgnoreCase("AND"))
      {
        pos++;
        result = not() & result;
      }
      return result;
    }

    private boolean not() throws SapError
    {
      if (peek().equalsIgnoreCase("NOT"))
      {
        pos++;
        return !not();
      }
      if (peek().equals("("))
      {
        pos++;
        boolean result = or();
        if (!take().equals(")"))
        {
          throw invalid();
        }
        return result;
      }
      // Each comparison takes exactly a field name, an operator and one literal token, unlike the
      // Open SQL WHERE clause that SAP's RFC_READ_TABLE accepts, which also allows forms such as
      // BETWEEN, IN and IS NULL; any of those ends here as OPTION_NOT_VALID.
      int field = table.index(take());
      String op = take().toUpperCase();
      String literal = take();
      if (field < 0)
      {
        throw invalid();
      }
      if (literal.startsWith("'"))
      {
        literal = literal.substring(1, literal.length() - 1).replace("''", "'");
      }
      String value = row[field];
      switch (op)
      {
        case "=": case "EQ": return compare(value, literal) == 0;
        case "<>": case "NE": return compare(value, literal) != 0;
        case "<": case "LT": return compare(value, literal) < 0;
        case ">": case "GT": return compare(value, literal) > 0;
        case "<=": case "LE": return compare(value, literal) <= 0;
        case ">=": case "GE": return compare(value, literal) >= 0;
        case "LIKE": return like(value, literal, '%', '_');
        default: throw invalid();
      }
    }
  }

  private void searchFunctions(Hashtable params, Hashtable rows) throws SapError
  {
    String pattern = param(params, "FUNCNAME").length() == 0 ? "*" : param(params, "FUNCNAME");
    Vector found = new Vector();
    for (int i = 0; i < functions.size(); i++)
    {
      String[] f = ((Function) functions.elementAt(i)).record;
      if (sya.b(f[1], pattern))
      {
        found.add(row("FUNCNAME", f[1], "GROUPNAME", f[2], "APPL", f[3], "HOST", "", "STEXT", f[4]));
      }
    }
    if (found.isEmpty())
    {
      throw exception("NO_FUNCTION_FOUND", "No function module matches " + pattern);
    }
    rows.put("FUNCTIONS", found);
  }

  /**
   * DDIF_FIELDINFO_GET: one DFIES row a field, its columns in SAP's order.
   */
  private void fieldInfo(String[] session, Hashtable params, Hashtable rows) throws SapError
  {
    DbTable table = (DbTable) tables.get(param(params, "TABNAME").toUpperCase());
    if (table == null)
    {
      throw exception("NOT_FOUND", "Table " + param(params, "TABNAME") + " is not in the dictionary");
    }
    Vector dfies = new Vector();
    int offset = 0;
    for (int i = 0; i < table.fields.size(); i++)
    {
      String[] f = (String[]) table.fields.elementAt(i);
      // Only these thirteen DFIES columns get values, while SAP's DFIES also carries others such
      // as ROLLNAME and DOMNAME, which this stub does not fill.
      dfies.add(row("TABNAME", table.name, "FIELDNAME", f[0], "LANGU", session[2], "POSITION", String.format("%04d", i + 1),
        "OFFSET", String.format("%06d", offset), "LENG", f[3], "INTLEN", f[4], "OUTPUTLEN", f[5], "DECIMALS", f[6],
        "DATATYPE", f[1], "INTTYPE", f[2], "FIELDTEXT", f[8], "KEYFLAG", f[7]));
      offset += toInt(f[4]);
    }
    rows.put("DFIES_TAB", dfies);
  }

  /**
   * Runs the WRITE statements of a program; its list output is the lines joined by CRLF.
   */
  private static String abap(String source) throws SapError
  {
    Vector lines = new Vector();
    StringBuilder line = new StringBuilder();
    Vector statements = split(source, '.');
    for (int s = 0; s < statements.size(); s++)
    {
      String statement = ((String) statements.elementAt(s)).trim();
      // Only WRITE statements whose operands are quoted literals, with a leading slash for a new
      // line, are run; SAP's ABAP accepts many more statements and WRITE operands such as
      // variables and format options, which here fail as syntax errors.
      Matcher write = Pattern.compile("(?is)WRITE\\s*:?(.*)").matcher(statement);
      if (statement.length() == 0)
      {
        continue;
      }
      if (!write.matches())
      {
        throw new SapError(4, "Syntax error in statement " + (s + 1) + ": \"" + statement + "\" is not supported");
      }
      Vector operands = split(write.group(1), ',');
      for (int o = 0; o < operands.size(); o++)
      {
        String operand = ((String) operands.elementAt(o)).trim();
        if (operand.startsWith("/"))
        {
          if (line.length() > 0)
          {
            lines.add(line.toString());
            line = new StringBuilder();
          }
          operand = operand.substring(1).trim();
        }
        if (operand.length() == 0)
        {
          continue;
        }
        if (!operand.matches("'(?:[^']|'')*'"))
        {
          throw new SapError(4, "Syntax error in statement " + (s + 1) + ": " + operand + " is not a literal");
        }
        line.append(line.length() > 0 ? " " : "").append(operand.substring(1, operand.length() - 1).replace("''", "'"));
      }
    }
    if (line.length() > 0)
    {
      lines.add(line.toString());
    }
    return String.join("\r\n", lines);
  }

  /**
   * Parts of the text between separators that stand outside quotes.
   */
  private static Vector split(String text, char separator)
  {
    Vector parts = new Vector();
    boolean quoted = false;
    int start = 0;
    for (int i = 0; i < text.length(); i++)
    {
      quoted ^= text.charAt(i) == '\'';
      if (!quoted && text.charAt(i) == separator)
      {
        parts.add(text.substring(start, i));
        start = i + 1;
      }
    }
    parts.add(text.substring(start));
    return parts;
  }

  private Query query(String area, String group, String name) throws SapError
  {
    for (int i = 0; i < queries.size(); i++)
    {
      String[] q = ((Query) queries.elementAt(i)).record;
      if (q[1].equals(area) && q[2].equalsIgnoreCase(group) && q[3].equalsIgnoreCase(name))
      {
        return (Query) queries.elementAt(i);
      }
    }
    throw exception("QUERY_NOT_FOUND", "Query " + name + " of user group " + group + " is not in the "
      + (area.equals("G") ? "global" : "local") + " work area");
  }

  /**
   * One result a query and variant, or one with no variant for a query that has none.
   */
  private void listQueries(Wire request, Wire reply)
  {
    String area = request.next();
    String group = request.next();
    String name = request.next();
    Vector found = new Vector();
    for (int i = 0; i < queries.size(); i++)
    {
      Query query = (Query) queries.elementAt(i);
      if (query.record[1].equals(area) && sya.b(query.record[2], group) && sya.b(query.record[3], name))
      {
        Vector variants = new Vector();
        for (int v = 0; v < query.variants.size(); v++)
        {
          String variant = ((String[]) query.variants.elementAt(v))[1];
          if (!variants.contains(variant))
          {
            variants.add(variant);
          }
        }
        if (variants.isEmpty())
        {
          variants.add("");
        }
        for (int v = 0; v < variants.size(); v++)
        {
          found.add(new String[] {query.record[3], query.record[2], (String) variants.elementAt(v)});
        }
      }
    }
    reply.add(found.size());
    for (int i = 0; i < found.size(); i++)
    {
      String[] f = (String[]) found.elementAt(i);
      reply.add(f[0]).add(f[1]).add(f[2]);
    }
  }

  private void loadQuery(Wire request, Wire reply) throws SapError
  {
    Query query = query(request.next(), request.next(), request.next());
    reply.add(query.outputs.size());
    for (int i = 0; i < query.outputs.size(); i++)
    {
      String[] output = (String[]) query.outputs.elementAt(i);
      String[] field = (String[]) query.table.fields.elementAt(query.table.index(output[2]));
      reply.add(output[1]).add(typeCode(field[2])).add(field[8]).add(field[6]).add(field[3]);
    }
    reply.add(query.selections.size());
    for (int i = 0; i < query.selections.size(); i++)
    {
      String[] selection = (String[]) query.selections.elementAt(i);
      String[] field = (String[]) query.table.fields.elementAt(query.table.index(selection[2]));
      reply.add(selection[1]).add(i).add(selection[4]).add(typeCode(field[2])).add(field[3]).add(selection[3]);
    }
  }

  /**
   * Runs a query with the ranges that the caller gives each selection (sign, option, low, high),
   * or else those of the variant, and returns its output fields.
   */
  private void executeQuery(Wire request, Wire reply) throws SapError
  {
    Query query = query(request.next(), request.next(), request.next());
    String variant = request.next();
    int max = request.nextInt();
    Vector[] ranges = new Vector[query.selections.size()];
    for (int i = 0; i < ranges.length; i++)
    {
      ranges[i] = new Vector();
    }
    for (int n = request.nextInt(); n > 0; n--)
    {
      int index = request.nextInt();
      String[] range = {request.next(), OPTIONS.split(" ")[request.nextInt()], request.next(), request.next()};
      if (index < 0 || index >= ranges.length)
      {
        throw exception("SELECTION_NOT_VALID", "The query has no selection " + index);
      }
      ranges[index].add(range);
    }
    boolean found = variant.length() == 0;
    boolean[] given = new boolean[ranges.length];
    for (int i = 0; i < ranges.length; i++)
    {
      given[i] = !ranges[i].isEmpty();
    }
    for (int v = 0; v < query.variants.size(); v++)
    {
      String[] preset = (String[]) query.variants.elementAt(v);
      if (preset[1].equalsIgnoreCase(variant))
      {
        found = true;
        if (!given[toInt(preset[2])])
        {
          ranges[toInt(preset[2])].add(new String[] {"0", preset[3], preset[4], preset[5]});
        }
      }
    }
    if (!found)
    {
      throw exception("VARIANT_NOT_FOUND", "Query " + query.record[3] + " has no variant " + variant);
    }
    Vector result = new Vector();
    for (int r = 0; r < query.table.rows.size() && (max <= 0 || result.size() < max); r++)
    {
      String[] row = (String[]) query.table.rows.elementAt(r);
      boolean selected = true;
      for (int s = 0; s < ranges.length; s++)
      {
        selected &= inRanges(row[query.table.index(((String[]) query.selections.elementAt(s))[2])], ranges[s]);
      }
      if (selected)
      {
        result.add(row);
      }
    }
    if (result.isEmpty())
    {
      throw exception("NO_DATA_SELECTED", "No data was selected");
    }
    reply.add(query.outputs.size());
    for (int i = 0; i < query.outputs.size(); i++)
    {
      reply.add(((String[]) query.outputs.elementAt(i))[1]);
    }
    reply.add(result.size());
    for (int r = 0; r < result.size(); r++)
    {
      for (int i = 0; i < query.outputs.size(); i++)
      {
        reply.add(((String[]) result.elementAt(r))[query.table.index(((String[]) query.outputs.elementAt(i))[2])]);
      }
    }
  }

  /**
   * Whether a value is selected: it matches an including range (sign 0), or there is none, and no
   * excluding range (sign 1).
   */
  private static boolean inRanges(String value, Vector ranges)
  {
    boolean included = false;
    boolean including = false;
    for (int i = 0; i < ranges.size(); i++)
    {
      String[] range = (String[]) ranges.elementAt(i);
      String option = range[1];
      boolean bt = compare(value, range[2]) >= 0 && compare(value, range[3]) <= 0;
      boolean cp = like(value, range[2], '*', '+');
      int c = compare(value, range[2]);
      boolean match = option.equals("EQ") ? c == 0 : option.equals("NE") ? c != 0 : option.equals("GT") ? c > 0
        : option.equals("LT") ? c < 0 : option.equals("GE") ? c >= 0 : option.equals("LE") ? c <= 0
        : option.equals("BT") ? bt : option.equals("NB") ? !bt : option.equals("CP") ? cp : !cp;
      if (range[0].equals("1"))
      {
        if (match)
        {
          return false;
        }
      }
      else
      {
        including = true;
        included |= match;
      }
    }
    return included || !including;
  }
}
