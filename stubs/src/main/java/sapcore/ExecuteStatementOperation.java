/*
 * Stand-in for the driver's generic op that runs a SQL statement:
 *   SELECT <* | columns | COUNT(*)> FROM <table> [WHERE <column> <op> <value> [AND ...]] [LIMIT n [OFFSET m]]
 * It puts the statement into _query and reads the table as GetDataOperation does. A COUNT(*)
 * whose rows come back one by one is counted into one count row.
 */
package sapcore;

import XcoreXsapX10X5296.QueryAttrs;

import belvomex.sap.RSBContext;
import belvomex.sap.RSBException;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExecuteStatementOperation extends GetDataOperation
{
  private static final Pattern STATEMENT = Pattern.compile("\\s*SELECT\\s+(.+?)\\s+FROM\\s+\\[?([\\w/]+)\\]?"
    + "(?:\\s+WHERE\\s+(.+?))?(?:\\s+LIMIT\\s+(\\d+)(?:\\s+OFFSET\\s+(\\d+))?)?\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern CONDITION = Pattern.compile("\\s*([\\w@]+)\\s*(=|!=|<>|<=|>=|<|>|LIKE)\\s*('(?:[^']|'')*'|\\S+)\\s*",
    Pattern.CASE_INSENSITIVE);

  /** The rows counted for a COUNT(*), or -1. */
  private int counted = -1;

  public String info()
  {
    return "<rsb:info desc='Runs a SQL statement.'>"
      + "<input name='sql' desc='The statement.' required='true'/>"
      + "<output name='*' desc='The columns of the rows.'/>"
      + "</rsb:info>";
  }

  public void exec(RSBContext context) throws RSBException
  {
    String sql = context.getInput("sql");
    Matcher statement = STATEMENT.matcher(sql == null ? "" : sql);
    if (!statement.matches())
    {
      throw new CoreException("Unsupported statement: " + sql
        + ". Use SELECT <* | columns | COUNT(*)> FROM <table> [WHERE <column> <op> <value> [AND ...]] [LIMIT n [OFFSET m]].");
    }
    QueryAttrs query = new QueryAttrs();
    query.clearAttrs();
    query.setAttr("table", statement.group(2));
    query.setAttr("selectcolumns", statement.group(1).trim());
    if (statement.group(1).replace(" ", "").equalsIgnoreCase("COUNT(*)"))
    {
      query.setAttr("SAPCount", "true");
      counted = 0;
    }
    if (statement.group(3) != null)
    {
      query.setAttr("sapcriteria", statement.group(3).trim());
      String[] conditions = statement.group(3).trim().split("(?i)\\s+AND\\s+");
      String[] parts = {"", "", ""};
      for (int i = 0; i < conditions.length; i++)
      {
        Matcher condition = CONDITION.matcher(conditions[i]);
        if (!condition.matches())
        {
          throw new CoreException("Unsupported condition: " + conditions[i] + ". Use <column> <op> <value>.");
        }
        String value = condition.group(3);
        if (value.startsWith("'"))
        {
          value = value.substring(1, value.length() - 1).replace("''", "'");
        }
        String op = condition.group(2).toUpperCase();
        String[] part = {condition.group(1), op.equals("<>") ? "!=" : op, value};
        for (int p = 0; p < parts.length; p++)
        {
          parts[p] += (i > 0 ? "\r\n" : "") + part[p];
        }
      }
      query.setAttr("SAPQueryColumns", parts[0]);
      query.setAttr("SAPQueryOperators", parts[1]);
      query.setAttr("SAPQueryValues", parts[2]);
    }
    if (statement.group(4) != null)
    {
      query.setAttr("limit", statement.group(4));
    }
    if (statement.group(5) != null)
    {
      query.setAttr("Offset", statement.group(5));
    }
    query.setAttr("_hashcode", UUID.randomUUID().toString());
    run(context, statement.group(2));
    if (counted >= 0)
    {
      context.setOutput("count", "" + counted);
      context.pushItem();
    }
  }

  protected void push(RSBContext context) throws RSBException
  {
    if (counted >= 0 && context.getOutputItem().getAttr("count") == null)
    {
      counted++;
      return;
    }
    counted = -1;
    super.push(context);
  }
}
