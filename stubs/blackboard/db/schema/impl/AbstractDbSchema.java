/*
 * Stand-in for the suite's schema library (not served), written from the installer's calls.
 */
package blackboard.db.schema.impl;

import blackboard.db.schema.CheckValueConstraint;
import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.Constraint;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.ForeignKeyConstraint;
import blackboard.db.schema.IndexDefinition;
import blackboard.db.schema.PrimaryKeyConstraint;
import blackboard.db.schema.TableDefinition;
import blackboard.db.schema.UniqueConstraint;
import blackboard.installer.Installer;
import blackboard.installer.logging.Logger;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What both dialects share: the shared auto-commit connection, statement execution, the
 * table-definition cache and its catalog reader, and the DDL. The dialects supply the connection,
 * identifier quoting, data types, catalog queries and the statements that differ.
 */
public abstract class AbstractDbSchema implements DbSchema
{
  /**
   * Tokens of a check condition: a string literal (1), a [quoted] (2) or "quoted" (3) identifier,
   * a number (4) or a plain word (5).
   */
  private static final Pattern CHECK_TOKEN = Pattern.compile("N?'((?:[^']|'')*)'|\\[((?:[^\\]]|\\]\\])+)\\]"
      + "|\"((?:[^\"]|\"\")+)\"|(-?\\d+(?:\\.\\d+)?)|([A-Za-z_][\\w$#]*)");

  /** What may stand between the tokens of a value check. */
  private static final String CHECK_GAP = "[\\s(),=]*";

  protected String _dbHostName;
  protected String _dbPortNumber;
  protected String _dbInstanceName;
  protected String _dbPassword;
  protected String _dbUserName;
  protected String _schemaName;

  /** The shared connection, opened by the dialect's constructor. */
  protected Connection _connection;

  private volatile boolean _sqlLogging = true;

  /** Table definitions read from the catalog, by lower-cased table name. */
  private final Map<String, TableDefinition> _tableDefinitions = new HashMap<String, TableDefinition>();

  protected AbstractDbSchema(String hostName, String portNumber, String instanceName, String userName,
      String password, String schemaName)
  {
    _dbHostName = hostName;
    _dbPortNumber = portNumber;
    _dbInstanceName = instanceName;
    _dbUserName = userName;
    _dbPassword = password;
    _schemaName = schemaName;
  }

  // ---------------------------------------------------------------- dialect

  /** @return the identifier quoted for this database */
  protected abstract String quote(String identifier);

  /** @return the name as the catalog stores it */
  protected abstract String catalogName(String name);

  /** Reads the columns of a table (empty when it does not exist), with impl types and normalized defaults. */
  protected abstract List<ColumnDefinition> readColumns(String tableName, String catalogName) throws SQLException;

  /** @return a query by table name giving: name, generated (1/0), condition text */
  protected abstract String getCheckQuery();

  /** @return a query by table name giving: name, P or U, generated (1/0), column; ordered by name, position */
  protected abstract String getKeyQuery();

  /**
   * @return a query by table name giving: name, generated (1/0), NONE/CASCADE/SET_NULL, referenced
   *         table, column, referenced column; ordered by name, position
   */
  protected abstract String getForeignKeyQuery();

  /**
   * @return a query by table name giving the indexes backing no key: name, unique (1/0), column
   *         [, column expression]; ordered by name, position
   */
  protected abstract String getIndexQuery();

  /** @return [table, constraint] of the foreign keys that use the named key or index of the table */
  protected abstract List<String[]> getReferencingForeignKeys(String tableName, String keyName) throws SQLException;

  protected abstract String getDropIndexSql(IndexDefinition index);

  /** @return the tablespace for indexes (quoted), or null */
  protected String getIndexTablespace()
  {
    return null;
  }

  /** @return the clause after the type of an identity column */
  protected String getIdentityClause()
  {
    return "";
  }

  /** @return the indexed expression for a column */
  protected String getIndexColumnSql(String columnName, boolean caseInsensitive)
  {
    return quote(columnName);
  }

  /** @return the text to send for a statement given to executeSQL */
  protected String prepareSqlText(String sql)
  {
    return sql;
  }

  /** Creates what a new column needs besides its definition (Oracle: its sequence). */
  protected void createColumnSequence(ColumnDefinition column) throws SQLException
  {
  }

  /** Completes a table definition read from the catalog (Oracle: the column sequence). */
  protected void completeTableDefinition(TableDefinition tableDef) throws SQLException
  {
  }

  // ---------------------------------------------------------------- properties

  /** Switches the echo of each statement to the installer log (default on). */
  public void enableSqlLogging(boolean enable)
  {
    _sqlLogging = enable;
  }

  public Connection getConnection()
  {
    return _connection;
  }

  public String getSchemaName()
  {
    return _schemaName;
  }

  public String getHostName()
  {
    return _dbHostName;
  }

  public String getInstanceName()
  {
    return (null == _dbInstanceName) ? "" : _dbInstanceName;
  }

  public boolean isOracle()
  {
    return DatabaseType.ORACLE == getDatabaseType();
  }

  public boolean isSqlServer()
  {
    return DatabaseType.SQLSERVER == getDatabaseType();
  }

  // ---------------------------------------------------------------- execution

  public boolean executeSQL(String sql) throws SQLException
  {
    return execute(_connection, sql);
  }

  /** Runs the text as one statement or batch on a connection; true when a result set had a row. */
  protected boolean execute(Connection con, String sql) throws SQLException
  {
    String text = prepareSqlText(sql);
    logSql(text);
    try (Statement stmt = con.createStatement())
    {
      stmt.setEscapeProcessing(false);
      return drain(stmt, stmt.execute(text), false)._hasRow;
    }
  }

  public String executeSingleValueQuery(String sql, List<String> params) throws SQLException
  {
    logSql(sql);
    try (PreparedStatement stmt = _connection.prepareStatement(sql))
    {
      bind(stmt, params);
      String[] row = drain(stmt, stmt.execute(), true)._firstRow;
      return (null == row) ? null : row[0];
    }
  }

  public int executeUpdate(String sql, List<String> params) throws SQLException
  {
    logSql(sql);
    try (PreparedStatement stmt = _connection.prepareStatement(sql))
    {
      bind(stmt, params);
      return drain(stmt, stmt.execute(), false)._updateCount;
    }
  }

  public List<String> executeStoredProcedure(String procedureName, List<String> inParameterNames,
      List<String> inParameterValues, List<String> outParameterNames) throws SQLException
  {
    return executeStoredProcedure(_connection, procedureName, inParameterNames, inParameterValues,
                                  outParameterNames);
  }

  /** Binds the values in order with setString. */
  protected static void bind(PreparedStatement stmt, List<String> params) throws SQLException
  {
    for (int i = 0; null != params && i < params.size(); i++)
    {
      stmt.setString(i + 1, params.get(i));
    }
  }

  /** What a statement returned, read to its end so that errors later in a batch are raised. */
  protected static final class Results
  {
    boolean _hasRow;
    int _updateCount;
    /** the first row of the first result set, or null */
    String[] _firstRow;
    /** the first row of the last result set, or null */
    String[] _lastRow;
  }

  /**
   * Reads every result of an executed statement.
   *
   * @param isResultSet what execute() returned
   * @param readRows whether to keep first rows (as strings)
   */
  protected static Results drain(Statement stmt, boolean isResultSet, boolean readRows) throws SQLException
  {
    Results results = new Results();
    boolean first = true;
    while (true)
    {
      if (isResultSet)
      {
        try (ResultSet rs = stmt.getResultSet())
        {
          String[] row = null;
          if (rs.next())
          {
            results._hasRow = true;
            if (readRows)
            {
              row = new String[rs.getMetaData().getColumnCount()];
              for (int i = 0; i < row.length; i++)
              {
                row[i] = rs.getString(i + 1);
              }
            }
          }
          if (first)
          {
            results._firstRow = row;
            first = false;
          }
          results._lastRow = row;
        }
      }
      else
      {
        int count = stmt.getUpdateCount();
        if (-1 == count)
        {
          return results;
        }
        results._updateCount += count;
      }
      isResultSet = stmt.getMoreResults();
    }
  }

  /** Echoes a statement to the installer log, or to standard output when there is none. */
  protected void logSql(String sql)
  {
    if (_sqlLogging)
    {
      Logger logger = Installer.logger();
      if (null != logger)
      {
        synchronized (logger)
        {
          logger.debug("SQL: " + sql);
        }
      }
      else
      {
        System.out.println("SQL: " + sql);
      }
    }
  }

  /** Runs a catalog query with string parameters. @return every row, all columns as strings */
  protected List<String[]> queryRows(String sql, String... params) throws SQLException
  {
    List<String[]> rows = new ArrayList<String[]>();
    try (PreparedStatement stmt = _connection.prepareStatement(sql))
    {
      bind(stmt, List.of(params));
      try (ResultSet rs = stmt.executeQuery())
      {
        int width = rs.getMetaData().getColumnCount();
        while (rs.next())
        {
          String[] row = new String[width];
          for (int i = 0; i < width; i++)
          {
            row[i] = rs.getString(i + 1);
          }
          rows.add(row);
        }
      }
    }
    return rows;
  }

  // ---------------------------------------------------------------- catalog reader

  public synchronized TableDefinition getTableDefinitionByName(String tableName) throws SQLException
  {
    String key = tableName.toLowerCase();
    TableDefinition tableDef = _tableDefinitions.get(key);
    if (null == tableDef)
    {
      tableDef = readTableDefinition(tableName);
      _tableDefinitions.put(key, tableDef);
    }
    return tableDef;
  }

  public synchronized void clearTableDefinitionByName(String tableName)
  {
    _tableDefinitions.remove(tableName.toLowerCase());
  }

  /** Reads a table from the catalog; all names lower-case, no columns when it does not exist. */
  protected TableDefinition readTableDefinition(String tableName) throws SQLException
  {
    String table = tableName.toLowerCase();
    String key = catalogName(tableName);
    TableDefinition tableDef = new TableDefinition(table);
    tableDef.setColumnDefinitions(readColumns(table, key));
    if (tableDef.getColumnDefinitions().isEmpty())
    {
      return tableDef;
    }

    for (String[] row : queryRows(getCheckQuery(), key))
    {
      CheckValueConstraint check = parseCheckConstraint(lower(row[0]), table, row[2], isTrue(row[1]));
      ColumnDefinition column = (null == check) ? null : tableDef.getColumnDefinition(check.getColumnName());
      if (null != column && null == column.getCheckValueConstraint())
      {
        column.setCheckValueConstraint(check);
      }
    }

    for (List<String[]> rows : groupRows(queryRows(getKeyQuery(), key)))
    {
      String[] first = rows.get(0);
      if ("P".equals(first[1]))
      {
        tableDef.setPrimaryKeyConstraint(new PrimaryKeyConstraint(lower(first[0]), table, columns(rows, 3),
                                                                  isTrue(first[2])));
      }
      else
      {
        tableDef.getUniqueConstraints().add(new UniqueConstraint(lower(first[0]), table, columns(rows, 3),
                                                                 isTrue(first[2])));
      }
    }

    for (List<String[]> rows : groupRows(queryRows(getForeignKeyQuery(), key)))
    {
      String[] first = rows.get(0);
      ForeignKeyConstraint fk = new ForeignKeyConstraint(lower(first[0]), table, columns(rows, 4), columns(rows, 5),
          isTrue(first[1]), ForeignKeyConstraint.OnDelete.valueOf(first[2]));
      fk.setReferencedTableName(lower(first[3]));
      tableDef.getForeignKeyConstraints().add(fk);
    }

    for (List<String[]> rows : groupRows(queryRows(getIndexQuery(), key)))
    {
      List<String> columns = new ArrayList<String>();
      boolean caseInsensitive = false;
      for (String[] row : rows)
      {
        // a function-based index names a hidden column; its expression names the real one
        String expression = (row.length > 3) ? row[3] : null;
        caseInsensitive |= (null != expression);
        columns.add((null == expression) ? lower(row[2]) : expressionColumn(expression));
      }
      tableDef.getIndexDefinitions().add(new IndexDefinition(lower(rows.get(0)[0]), table, columns,
                                                             isTrue(rows.get(0)[1]), false, caseInsensitive));
    }

    completeTableDefinition(tableDef);
    return tableDef;
  }

  /** @return the rows grouped by their first column, in order */
  private static Iterable<List<String[]>> groupRows(List<String[]> rows)
  {
    Map<String, List<String[]>> groups = new LinkedHashMap<String, List<String[]>>();
    for (String[] row : rows)
    {
      groups.computeIfAbsent(row[0], k -> new ArrayList<String[]>()).add(row);
    }
    return groups.values();
  }

  /** @return column i of the rows, lower-cased */
  private static List<String> columns(List<String[]> rows, int i)
  {
    List<String> values = new ArrayList<String>();
    for (String[] row : rows)
    {
      values.add(lower(row[i]));
    }
    return values;
  }

  /** @return the first identifier of an index expression such as LOWER("TITLE"), lower-cased */
  private static String expressionColumn(String expression)
  {
    Matcher m = Pattern.compile("\"([^\"]+)\"|\\(\\s*([A-Za-z_][\\w$#]*)\\s*\\)").matcher(expression);
    return m.find() ? lower(null != m.group(1) ? m.group(1) : m.group(2)) : lower(expression.trim());
  }

  protected static String lower(String s)
  {
    return (null == s) ? null : s.toLowerCase();
  }

  protected static boolean isTrue(String flag)
  {
    return "1".equals(flag) || "true".equalsIgnoreCase(flag);
  }

  /**
   * Reads a value check, in either of the forms col IN ('A','I') or ([col]='I' OR [col]='A').
   *
   * @return the constraint (column lower-case), or null when the text is no such check
   */
  protected static CheckValueConstraint parseCheckConstraint(String name, String tableName, String text,
      boolean nameGenerated)
  {
    if (null == text)
    {
      return null;
    }
    String column = null;
    boolean inList = false;
    List<String> values = new ArrayList<String>();
    Matcher m = CHECK_TOKEN.matcher(text);
    int end = 0;
    while (m.find())
    {
      if (!text.substring(end, m.start()).matches(CHECK_GAP))
      {
        return null;
      }
      end = m.end();
      String literal = (null != m.group(1)) ? m.group(1).replace("''", "'") : m.group(4);
      String word = (null != m.group(2)) ? m.group(2).replace("]]", "]")
                  : (null != m.group(3)) ? m.group(3).replace("\"\"", "\"") : m.group(5);
      if (null != literal)
      {
        if (null == column)
        {
          return null;
        }
        values.add(literal);
      }
      else if (null != m.group(5) && "IN".equalsIgnoreCase(word) && null != column && !inList && values.isEmpty())
      {
        inList = true;
      }
      else if (null != m.group(5) && "OR".equalsIgnoreCase(word) && !inList && !values.isEmpty())
      {
        continue;
      }
      else if (null == column)
      {
        column = word;
      }
      else if (inList || !column.equalsIgnoreCase(word))
      {
        return null;
      }
    }
    if (!text.substring(end).matches(CHECK_GAP) || null == column || values.isEmpty())
    {
      return null;
    }
    CheckValueConstraint check = new CheckValueConstraint(name, tableName, lower(column), nameGenerated);
    check.setAcceptedValues(values);
    return check;
  }

  // ---------------------------------------------------------------- DDL

  /** Runs a DDL statement, then forgets the cached definitions of the tables it touched. */
  protected void executeDdl(String sql, String... tableNames) throws SQLException
  {
    try
    {
      executeSQL(sql);
    }
    finally
    {
      for (String tableName : tableNames)
      {
        clearTableDefinitionByName(tableName);
      }
    }
  }

  public void createTable(TableDefinition tableDef) throws SQLException
  {
    StringBuilder sql = new StringBuilder("CREATE TABLE ").append(quote(tableDef.getTableName())).append(" (");
    String separator = "";
    for (ColumnDefinition column : tableDef.getColumnDefinitions())
    {
      sql.append(separator).append(getColumnSql(column));
      separator = ", ";
    }
    executeDdl(sql.append(")").toString(), tableDef.getTableName());
    for (ColumnDefinition column : tableDef.getColumnDefinitions())
    {
      createColumnSequence(column);
    }
  }

  public void addColumn(ColumnDefinition column) throws SQLException
  {
    executeDdl("ALTER TABLE " + quote(column.getTableName()) + " ADD " + getColumnSql(column), column.getTableName());
    createColumnSequence(column);
  }

  /** @return name type [IDENTITY] [DEFAULT x] NULL|NOT NULL [CHECK (...)] */
  protected String getColumnSql(ColumnDefinition column)
  {
    StringBuilder sql = new StringBuilder(quote(column.getColumnName())).append(' ')
        .append(getImplDataType(column.getDataType()));
    if (column.isIdentity())
    {
      sql.append(getIdentityClause());
    }
    if (!StringUtil.isEmpty(column.getDefaultValue()))
    {
      sql.append(" DEFAULT ").append(column.getDefaultValue());
    }
    sql.append(column.isNullable() ? " NULL" : " NOT NULL");
    CheckValueConstraint check = column.getCheckValueConstraint();
    if (null != check && !check.getAcceptedValues().isEmpty())
    {
      sql.append(' ').append(getCheckSql(check));
    }
    return sql.toString();
  }

  /** @return [CONSTRAINT name] CHECK (col IN ('v1', 'v2')) */
  protected String getCheckSql(CheckValueConstraint check)
  {
    StringBuilder sql = new StringBuilder(getConstraintNameSql(check)).append("CHECK (")
        .append(quote(check.getColumnName())).append(" IN (");
    String separator = "";
    for (String value : check.getAcceptedValues())
    {
      sql.append(separator).append('\'').append(value.replace("'", "''")).append('\'');
      separator = ", ";
    }
    return sql.append("))").toString();
  }

  /** @return "CONSTRAINT name " or "" when the database is to name it */
  protected String getConstraintNameSql(Constraint constraint)
  {
    return constraint.isNameGenerated() ? "" : "CONSTRAINT " + quote(constraint.getConstraintName()) + " ";
  }

  /** @return the quoted names, comma-separated */
  protected String getColumnListSql(List<String> columnNames)
  {
    StringBuilder sql = new StringBuilder();
    for (String columnName : columnNames)
    {
      sql.append((sql.length() > 0) ? ", " : "").append(quote(columnName));
    }
    return sql.toString();
  }

  public void addConstraint(Constraint constraint) throws SQLException
  {
    StringBuilder sql = new StringBuilder("ALTER TABLE ").append(quote(constraint.getTableName())).append(" ADD ");
    if (constraint instanceof CheckValueConstraint)
    {
      sql.append(getCheckSql((CheckValueConstraint) constraint));
    }
    else if (constraint instanceof ForeignKeyConstraint)
    {
      ForeignKeyConstraint fk = (ForeignKeyConstraint) constraint;
      sql.append(getConstraintNameSql(fk)).append("FOREIGN KEY (").append(getColumnListSql(fk.getColumnNames()))
          .append(") REFERENCES ").append(quote(fk.getReferencedTableName()));
      if (null != fk.getReferencedColumnNames() && !fk.getReferencedColumnNames().isEmpty())
      {
        sql.append(" (").append(getColumnListSql(fk.getReferencedColumnNames())).append(')');
      }
      if (ForeignKeyConstraint.OnDelete.CASCADE == fk.getOnDelete())
      {
        sql.append(" ON DELETE CASCADE");
      }
      else if (ForeignKeyConstraint.OnDelete.SET_NULL == fk.getOnDelete())
      {
        sql.append(" ON DELETE SET NULL");
      }
    }
    else
    {
      sql.append(getConstraintNameSql(constraint))
          .append((constraint instanceof PrimaryKeyConstraint) ? "PRIMARY KEY (" : "UNIQUE (")
          .append(getColumnListSql(constraint.getColumnNames())).append(')');
      if (null != getIndexTablespace())
      {
        sql.append(" USING INDEX TABLESPACE ").append(getIndexTablespace());
      }
    }
    executeDdl(sql.toString(), constraint.getTableName());
  }

  public void addConstraint(Constraint constraint, boolean nameAlreadyExists) throws SQLException
  {
    if (nameAlreadyExists && !StringUtil.isEmpty(constraint.getConstraintName()))
    {
      dropConstraint(constraint);
    }
    addConstraint(constraint);
  }

  public void dropConstraint(Constraint constraint) throws SQLException
  {
    executeDdl("ALTER TABLE " + quote(constraint.getTableName()) + " DROP CONSTRAINT "
               + quote(constraint.getConstraintName()), constraint.getTableName());
  }

  public void createIndex(IndexDefinition index) throws SQLException
  {
    StringBuilder sql = new StringBuilder("CREATE ").append(index.isUnique() ? "UNIQUE " : "").append("INDEX ")
        .append(quote(index.getIndexName())).append(" ON ").append(quote(index.getTableName())).append(" (");
    String separator = "";
    for (String columnName : index.getColumnNames())
    {
      sql.append(separator).append(getIndexColumnSql(columnName, index.isCaseInsensitive()));
      separator = ", ";
    }
    sql.append(')');
    if (null != getIndexTablespace())
    {
      sql.append(" TABLESPACE ").append(getIndexTablespace());
    }
    executeDdl(sql.toString(), index.getTableName());
  }

  public void dropIndex(IndexDefinition index) throws SQLException
  {
    executeDdl(getDropIndexSql(index), index.getTableName());
  }

  public void dropRestrictingIndexesAndConstraintsOnColumn(TableDefinition tableDef, ColumnDefinition column)
      throws SQLException
  {
    String tableName = tableDef.getTableName();
    // read again: an earlier call for another column of the table may have dropped some already
    TableDefinition current = getTableDefinitionByName(tableName);
    Set<String> touched = new LinkedHashSet<String>(List.of(tableName));
    try
    {
      for (IndexDefinition index : current.getIndexDefinitions())
      {
        if (containsIgnoreCase(index.getColumnNames(), column.getColumnName()))
        {
          dropReferencingForeignKeys(tableName, index.getIndexName(), touched);
          executeSQL(getDropIndexSql(index));
        }
      }
      List<Constraint> keys = new ArrayList<Constraint>(current.getUniqueConstraints());
      if (null != current.getPrimaryKeyConstraint())
      {
        keys.add(current.getPrimaryKeyConstraint());
      }
      for (Constraint key : keys)
      {
        if (containsIgnoreCase(key.getColumnNames(), column.getColumnName()))
        {
          dropReferencingForeignKeys(tableName, key.getConstraintName(), touched);
          executeSQL("ALTER TABLE " + quote(tableName) + " DROP CONSTRAINT " + quote(key.getConstraintName()));
        }
      }
    }
    finally
    {
      for (String table : touched)
      {
        clearTableDefinitionByName(table);
      }
    }
  }

  private void dropReferencingForeignKeys(String tableName, String keyName, Set<String> touched)
      throws SQLException
  {
    for (String[] fk : getReferencingForeignKeys(tableName, keyName))
    {
      touched.add(fk[0]);
      executeSQL("ALTER TABLE " + quote(fk[0]) + " DROP CONSTRAINT " + quote(fk[1]));
    }
  }

  private static boolean containsIgnoreCase(List<String> names, String name)
  {
    for (String n : names)
    {
      if (n.equalsIgnoreCase(name))
      {
        return true;
      }
    }
    return false;
  }
}
