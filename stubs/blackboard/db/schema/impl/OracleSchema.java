/*
 * Stand-in for the suite's schema library (not served), written from the installer's calls.
 */
package blackboard.db.schema.impl;

import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.IndexDefinition;
import blackboard.db.schema.SequenceDefinition;
import blackboard.db.schema.TableDefinition;
import blackboard.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * An Oracle user's schema, reached through the thin driver with a SID. schema.xml's (SQL Server)
 * data types are mapped to Oracle's; identity columns get a sequence named table_seq; indexes and
 * keys go to the user's _indx tablespace.
 */
public class OracleSchema extends AbstractDbSchema
{
  private static final String DEFAULT_PORT = "1521";

  /** Text that is PL/SQL (after any leading comments) and keeps its final semicolon. */
  private static final Pattern PLSQL = Pattern.compile("(?is)(\\s*(--[^\\n]*|/\\*.*?\\*/))*\\s*"
      + "(BEGIN|DECLARE|CREATE\\s+(OR\\s+REPLACE\\s+)?(PROCEDURE|FUNCTION|PACKAGE|TRIGGER|TYPE))\\b");

  private static final String GENERATED = "CASE c.generated WHEN 'GENERATED NAME' THEN '1' ELSE '0' END";

  private static final String COLUMN_QUERY =
      "SELECT column_name, data_type, char_length, data_length, data_precision, data_scale, nullable, data_default"
      + " FROM user_tab_columns WHERE table_name = ? ORDER BY column_id";

  private static final String CHECK_QUERY =
      "SELECT c.constraint_name, " + GENERATED + ", c.search_condition FROM user_constraints c"
      + " WHERE c.table_name = ? AND c.constraint_type = 'C'";

  private static final String KEY_QUERY =
      "SELECT c.constraint_name, c.constraint_type, " + GENERATED + ", cc.column_name FROM user_constraints c"
      + " JOIN user_cons_columns cc ON cc.constraint_name = c.constraint_name AND cc.table_name = c.table_name"
      + " WHERE c.table_name = ? AND c.constraint_type IN ('P', 'U') ORDER BY c.constraint_name, cc.position";

  private static final String FOREIGN_KEY_QUERY =
      "SELECT c.constraint_name, " + GENERATED + ", CASE c.delete_rule WHEN 'CASCADE' THEN 'CASCADE'"
      + " WHEN 'SET NULL' THEN 'SET_NULL' ELSE 'NONE' END, r.table_name, cc.column_name, rc.column_name"
      + " FROM user_constraints c JOIN user_constraints r ON r.constraint_name = c.r_constraint_name"
      + " JOIN user_cons_columns cc ON cc.constraint_name = c.constraint_name"
      + " JOIN user_cons_columns rc ON rc.constraint_name = r.constraint_name AND rc.position = cc.position"
      + " WHERE c.table_name = ? AND c.constraint_type = 'R' ORDER BY c.constraint_name, cc.position";

  private static final String INDEX_QUERY =
      "SELECT i.index_name, CASE i.uniqueness WHEN 'UNIQUE' THEN '1' ELSE '0' END, ic.column_name,"
      + " e.column_expression FROM user_indexes i JOIN user_ind_columns ic ON ic.index_name = i.index_name"
      + " LEFT JOIN user_ind_expressions e ON e.index_name = ic.index_name AND e.column_position = ic.column_position"
      + " WHERE i.table_name = ? AND i.index_type <> 'LOB' AND NOT EXISTS (SELECT 1 FROM user_constraints c"
      + " WHERE c.table_name = i.table_name AND c.index_name = i.index_name AND c.constraint_type IN ('P', 'U'))"
      + " ORDER BY i.index_name, ic.column_position";

  private static final String REFERENCING_FOREIGN_KEY_QUERY =
      "SELECT c.table_name, c.constraint_name FROM user_constraints c JOIN user_constraints r"
      + " ON r.constraint_name = c.r_constraint_name WHERE c.constraint_type = 'R' AND r.table_name = ?"
      + " AND r.constraint_name = ?";

  /**
   * Connects as a user; sys logs on as SYSDBA.
   *
   * @param portNumber the listener port, 1521 when null or empty
   * @param sid the database SID
   */
  public OracleSchema(String hostName, String portNumber, String sid, String userName, String password)
      throws SQLException
  {
    super(hostName, portNumber, sid, userName, password, userName);
    _connection = getNewConnection();
  }

  public Connection getNewConnection() throws SQLException
  {
    String url = "jdbc:oracle:thin:@" + _dbHostName + ":"
                 + (StringUtil.isEmpty(_dbPortNumber) ? DEFAULT_PORT : _dbPortNumber.trim()) + ":" + getInstanceName();
    Properties info = new Properties();
    info.put("user", _dbUserName);
    info.put("password", (null == _dbPassword) ? "" : _dbPassword);
    if ("sys".equalsIgnoreCase(_dbUserName))
    {
      info.put("internal_logon", "sysdba");
    }
    Connection con = new oracle.jdbc.OracleDriver().connect(url, info);
    con.setAutoCommit(true);
    return con;
  }

  public DatabaseType getDatabaseType()
  {
    return DatabaseType.ORACLE;
  }

  /**
   * Maps a schema.xml (SQL Server) type to Oracle's, spelled as the catalog reader spells it:
   * nvarchar(n) gives nvarchar2(n), ntext nclob, image blob, int number(10), datetime date, a row
   * version (rowversion or timestamp) raw(8). Bare names map to bare names (varchar gives
   * varchar2); unknown types pass lower-cased.
   */
  public String getImplDataType(String dataType)
  {
    String type = dataType.toLowerCase().replaceAll("\\s+", "");
    int open = type.indexOf('(');
    String base = (open < 0) ? type : type.substring(0, open);
    String args = (open < 0) ? "" : type.substring(open);
    boolean max = "(max)".equals(args);
    switch (base)
    {
      case "varchar":
        return max ? "clob" : "varchar2" + args;
      case "nvarchar":
        return max ? "nclob" : "nvarchar2" + args;
      case "text":
        return "clob";
      case "ntext":
        return "nclob";
      case "image":
        return "blob";
      case "binary":
      case "varbinary":
        return max ? "blob" : "raw" + args;
      case "bigint":
        return "number(19)";
      case "int":
      case "integer":
        return "number(10)";
      case "smallint":
        return "number(5)";
      case "tinyint":
        return "number(3)";
      case "bit":
        return "number(1)";
      case "decimal":
      case "numeric":
        return "number" + args.replace(",0)", ")");
      case "money":
        return "number(19,4)";
      case "real":
        return "float(63)";
      case "datetime":
      case "smalldatetime":
        return "date";
      case "uniqueidentifier":
        return "char(36)";
      case "rowversion":
      case "timestamp":
        return "raw(8)";
      default:
        return type;
    }
  }

  /** @return "NAME", upper-cased, as Oracle stores unquoted names */
  protected String quote(String identifier)
  {
    return quoteName(identifier);
  }

  private static String quoteName(String identifier)
  {
    return "\"" + identifier.toUpperCase().replace("\"", "\"\"") + "\"";
  }

  protected String catalogName(String name)
  {
    return name.toUpperCase();
  }

  protected String getIndexTablespace()
  {
    return quote(getSchemaName() + "_indx");
  }

  /** A case-insensitive index is on LOWER(column). */
  protected String getIndexColumnSql(String columnName, boolean caseInsensitive)
  {
    return caseInsensitive ? "LOWER(" + quote(columnName) + ")" : quote(columnName);
  }

  /** Drops a trailing SQL*Plus "/" and, outside PL/SQL, the final semicolon. */
  protected String prepareSqlText(String sql)
  {
    String text = sql.trim();
    if (text.endsWith("/"))
    {
      text = text.substring(0, text.length() - 1).trim();
    }
    if (text.endsWith(";") && !PLSQL.matcher(text).lookingAt())
    {
      text = text.substring(0, text.length() - 1).trim();
    }
    return text;
  }

  // ---------------------------------------------------------------- execution

  /** Calls BEGIN proc(in => ?, ..., out => ?); END; with the OUT parameters read as strings. */
  public List<String> executeStoredProcedure(Connection con, String procedureName, List<String> inParameterNames,
      List<String> inParameterValues, List<String> outParameterNames) throws SQLException
  {
    StringBuilder sql = new StringBuilder("BEGIN ").append(quote(procedureName)).append('(');
    String separator = "";
    List<String> names = new ArrayList<String>(inParameterNames);
    names.addAll(outParameterNames);
    for (String name : names)
    {
      sql.append(separator).append(quote(name)).append(" => ?");
      separator = ", ";
    }
    sql.append("); END;");

    logSql(sql.toString());
    try (CallableStatement stmt = con.prepareCall(sql.toString()))
    {
      bind(stmt, inParameterValues);
      int first = inParameterNames.size() + 1;
      for (int i = 0; i < outParameterNames.size(); i++)
      {
        stmt.registerOutParameter(first + i, Types.VARCHAR);
      }
      stmt.execute();
      List<String> values = new ArrayList<String>();
      for (int i = 0; i < outParameterNames.size(); i++)
      {
        values.add(stmt.getString(first + i));
      }
      return values;
    }
  }

  // ---------------------------------------------------------------- catalog

  protected List<ColumnDefinition> readColumns(String tableName, String catalogName) throws SQLException
  {
    List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
    for (String[] row : queryRows(COLUMN_QUERY, catalogName))
    {
      String type = row[1].toLowerCase();
      String precision = row[4];
      String scale = row[5];
      switch (type)
      {
        case "varchar2":
        case "nvarchar2":
        case "char":
        case "nchar":
          type += "(" + row[2] + ")";
          break;
        case "raw":
          type += "(" + row[3] + ")";
          break;
        case "number":
          if (null == precision)
          {
            type = "0".equals(scale) ? "integer" : "number";
          }
          else
          {
            type += "(" + precision + ((null == scale || "0".equals(scale)) ? "" : "," + scale) + ")";
          }
          break;
        case "float":
          type += (null == precision || "126".equals(precision)) ? "" : "(" + precision + ")";
          break;
        default:
          break;
      }
      String defaultValue = (null == row[7]) ? null : row[7].trim();
      if ("NULL".equalsIgnoreCase(defaultValue) || "".equals(defaultValue))
      {
        defaultValue = null;
      }
      columns.add(new ColumnDefinition(tableName, lower(row[0]), type, type, "Y".equals(row[6]), defaultValue,
                                       false, null));
    }
    return columns;
  }

  /**
   * Gives the table's sequence (table_seq, if it exists) to its identity column: the single
   * primary key column, or else pk1.
   */
  protected void completeTableDefinition(TableDefinition tableDef) throws SQLException
  {
    String sequenceName = tableDef.getTableName() + "_seq";
    List<String[]> rows = queryRows("SELECT cache_size FROM user_sequences WHERE sequence_name = ?",
                                    catalogName(sequenceName));
    if (rows.isEmpty())
    {
      return;
    }
    String columnName = "pk1";
    if (null != tableDef.getPrimaryKeyConstraint() && 1 == tableDef.getPrimaryKeyConstraint().getColumnNames().size())
    {
      columnName = tableDef.getPrimaryKeyConstraint().getColumnNames().get(0);
    }
    List<ColumnDefinition> columns = tableDef.getColumnDefinitions();
    ColumnDefinition column = tableDef.getColumnDefinition(columnName);
    if (null != column)
    {
      String cache = "0".equals(rows.get(0)[0]) ? null : rows.get(0)[0];
      ColumnDefinition identity = new ColumnDefinition(column.getTableName(), column.getColumnName(),
          column.getDataType(), column.getImplDataType(), column.isNullable(), column.getDefaultValue(), true,
          new SequenceDefinition(sequenceName, cache));
      identity.setCheckValueConstraint(column.getCheckValueConstraint());
      columns.set(columns.indexOf(column), identity);
    }
  }

  protected String getCheckQuery()
  {
    return CHECK_QUERY;
  }

  protected String getKeyQuery()
  {
    return KEY_QUERY;
  }

  protected String getForeignKeyQuery()
  {
    return FOREIGN_KEY_QUERY;
  }

  protected String getIndexQuery()
  {
    return INDEX_QUERY;
  }

  protected List<String[]> getReferencingForeignKeys(String tableName, String keyName) throws SQLException
  {
    return queryRows(REFERENCING_FOREIGN_KEY_QUERY, catalogName(tableName), catalogName(keyName));
  }

  public List<String> getEntityNamesByType(String entityType) throws SQLException
  {
    List<String> names = new ArrayList<String>();
    for (String[] row : queryRows("SELECT object_name FROM user_objects WHERE object_type = ?"
                                  + " AND object_name NOT LIKE 'BIN$%' ORDER BY object_name", entityType.toUpperCase()))
    {
      names.add(row[0]);
    }
    return names;
  }

  /** @return CREATE OR REPLACE and the stored source (a view's query from user_views) */
  public String getCreationScriptByName(String entityType, String name) throws SQLException
  {
    StringBuilder script = new StringBuilder("CREATE OR REPLACE ");
    if ("VIEW".equalsIgnoreCase(entityType))
    {
      script.append("VIEW ").append(name).append(" AS\n");
      for (String[] row : queryRows("SELECT text FROM user_views WHERE view_name = ?", name))
      {
        script.append(row[0]);
      }
    }
    else
    {
      for (String[] row : queryRows("SELECT text FROM user_source WHERE name = ? AND type = ? ORDER BY line", name,
                                    entityType.toUpperCase()))
      {
        script.append(row[0]);
      }
    }
    return script.toString();
  }

  // ---------------------------------------------------------------- DDL

  /**
   * ALTER TABLE t MODIFY (col [type] [DEFAULT x] [NULL|NOT NULL]) naming only what changed: an
   * unchanged LOB type or nullability may not be repeated. ORA-01440 reaches the caller as is.
   */
  public void alterColumn(ColumnDefinition desired, ColumnDefinition current) throws SQLException
  {
    String type = getImplDataType(desired.getDataType());
    StringBuilder changes = new StringBuilder();
    if (!type.equals(current.getImplDataType()))
    {
      changes.append(' ').append(type);
    }
    if (!Objects.equals(desired.getDefaultValue(), current.getDefaultValue()))
    {
      changes.append(" DEFAULT ").append(StringUtil.isEmpty(desired.getDefaultValue()) ? "NULL" : desired.getDefaultValue());
    }
    if (desired.isNullable() != current.isNullable())
    {
      changes.append(desired.isNullable() ? " NULL" : " NOT NULL");
    }
    if (changes.length() > 0)
    {
      executeDdl("ALTER TABLE " + quote(desired.getTableName()) + " MODIFY (" + quote(desired.getColumnName())
                 + changes + ")", desired.getTableName());
    }
  }

  /** Creates the column's sequence when it has one and it does not exist. */
  protected void createColumnSequence(ColumnDefinition column) throws SQLException
  {
    String sql = getCreateSequenceSql(column.getSequence());
    if (null != sql)
    {
      executeSQL(sql);
    }
  }

  public void alterSequenceDefinition(SequenceDefinition sequenceDef) throws SQLException
  {
    String name = sequenceDef.getSequenceName();
    try
    {
      executeSQL("ALTER SEQUENCE " + quote(name) + getCacheClause(sequenceDef.getSequenceCache()));
    }
    finally
    {
      if (name.toLowerCase().endsWith("_seq"))
      {
        clearTableDefinitionByName(name.substring(0, name.length() - 4));
      }
    }
  }

  /**
   * @return a PL/SQL block creating the sequence unless it exists (so it can run on every update),
   *         or null when there is no sequence or its name is empty
   */
  public static String getCreateSequenceSql(SequenceDefinition sequenceDef)
  {
    if (null == sequenceDef || StringUtil.isEmpty(sequenceDef.getSequenceName()))
    {
      return null;
    }
    String name = sequenceDef.getSequenceName().toUpperCase();
    String create = "CREATE SEQUENCE " + quoteName(name) + getCacheClause(sequenceDef.getSequenceCache());
    return "DECLARE n INTEGER; BEGIN SELECT COUNT(*) INTO n FROM user_sequences WHERE sequence_name = '"
           + name.replace("'", "''") + "'; IF n = 0 THEN EXECUTE IMMEDIATE '" + create.replace("'", "''")
           + "'; END IF; END;";
  }

  /** @return " CACHE n" for a cache of 2 or more, " NOCACHE" otherwise (as the reader reports no cache) */
  private static String getCacheClause(String cache)
  {
    return (null != cache && cache.matches("0*([2-9]|[1-9]\\d{1,8})")) ? " CACHE " + Integer.parseInt(cache) : " NOCACHE";
  }

  protected String getDropIndexSql(IndexDefinition index)
  {
    return "DROP INDEX " + quote(index.getIndexName());
  }
}
