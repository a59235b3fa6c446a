/*
 * Stand-in for the suite's schema library (not served), written from the installer's calls.
 */
package blackboard.db.schema.impl;

import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.IndexDefinition;
import blackboard.db.schema.SequenceDefinition;
import blackboard.util.StringUtil;

import com.inet.tds.TdsDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A SQL Server database, reached through the TDS data source. Data types are schema.xml's own
 * vocabulary; the catalog is read from the sys views (SQL Server 2005 and later).
 */
public class MSSqlSchema extends AbstractDbSchema
{
  private static final String DEFAULT_PORT = "1433";

  private static final String COLUMN_QUERY =
      "SELECT c.name, COALESCE(TYPE_NAME(c.system_type_id), TYPE_NAME(c.user_type_id)), c.max_length, c.precision,"
      + " c.scale, CAST(c.is_nullable AS int), CAST(c.is_identity AS int), d.definition"
      + " FROM sys.columns c LEFT JOIN sys.default_constraints d ON d.object_id = c.default_object_id"
      + " WHERE c.object_id = OBJECT_ID(?) AND OBJECTPROPERTY(c.object_id, 'IsUserTable') = 1 ORDER BY c.column_id";

  private static final String CHECK_QUERY =
      "SELECT name, CAST(is_system_named AS int), definition FROM sys.check_constraints"
      + " WHERE parent_object_id = OBJECT_ID(?)";

  private static final String KEY_QUERY =
      "SELECT k.name, CASE k.type WHEN 'PK' THEN 'P' ELSE 'U' END, CAST(k.is_system_named AS int), c.name"
      + " FROM sys.key_constraints k"
      + " JOIN sys.index_columns ic ON ic.object_id = k.parent_object_id AND ic.index_id = k.unique_index_id"
      + " JOIN sys.columns c ON c.object_id = ic.object_id AND c.column_id = ic.column_id"
      + " WHERE k.parent_object_id = OBJECT_ID(?) ORDER BY k.name, ic.key_ordinal";

  private static final String FOREIGN_KEY_QUERY =
      "SELECT f.name, CAST(f.is_system_named AS int), CASE f.delete_referential_action WHEN 1 THEN 'CASCADE'"
      + " WHEN 2 THEN 'SET_NULL' ELSE 'NONE' END, OBJECT_NAME(f.referenced_object_id), pc.name, rc.name"
      + " FROM sys.foreign_keys f JOIN sys.foreign_key_columns fc ON fc.constraint_object_id = f.object_id"
      + " JOIN sys.columns pc ON pc.object_id = fc.parent_object_id AND pc.column_id = fc.parent_column_id"
      + " JOIN sys.columns rc ON rc.object_id = fc.referenced_object_id AND rc.column_id = fc.referenced_column_id"
      + " WHERE f.parent_object_id = OBJECT_ID(?) ORDER BY f.name, fc.constraint_column_id";

  private static final String INDEX_QUERY =
      "SELECT i.name, CAST(i.is_unique AS int), c.name FROM sys.indexes i"
      + " JOIN sys.index_columns ic ON ic.object_id = i.object_id AND ic.index_id = i.index_id"
      + " JOIN sys.columns c ON c.object_id = ic.object_id AND c.column_id = ic.column_id"
      + " WHERE i.object_id = OBJECT_ID(?) AND i.is_primary_key = 0 AND i.is_unique_constraint = 0"
      + " AND i.is_hypothetical = 0 AND ic.is_included_column = 0 ORDER BY i.name, ic.key_ordinal";

  private static final String REFERENCING_FOREIGN_KEY_QUERY =
      "SELECT OBJECT_NAME(f.parent_object_id), f.name FROM sys.foreign_keys f"
      + " JOIN sys.indexes i ON i.object_id = f.referenced_object_id AND i.index_id = f.key_index_id"
      + " WHERE f.referenced_object_id = OBJECT_ID(?) AND i.name = ?";

  private static final String DEFAULT_CONSTRAINT_QUERY =
      "SELECT d.name FROM sys.default_constraints d"
      + " JOIN sys.columns c ON c.object_id = d.parent_object_id AND c.column_id = d.parent_column_id"
      + " WHERE d.parent_object_id = OBJECT_ID(?) AND c.name = ?";

  /**
   * Connects to a database.
   *
   * @param portNumber the port, 1433 when null or empty
   * @param instanceName the named instance, or null or empty for none
   */
  public MSSqlSchema(String hostName, String portNumber, String instanceName, String dbName, String userName,
      String password) throws SQLException
  {
    super(hostName, portNumber, instanceName, userName, password, dbName);
    _connection = getNewConnection();
  }

  public Connection getNewConnection() throws SQLException
  {
    TdsDataSource dataSource = new TdsDataSource();
    dataSource.setServerName(_dbHostName);
    dataSource.setPortNumber(Integer.parseInt(StringUtil.isEmpty(_dbPortNumber) ? DEFAULT_PORT : _dbPortNumber.trim()));
    if (!StringUtil.isEmpty(_dbInstanceName))
    {
      dataSource.setInstanceName(_dbInstanceName);
    }
    dataSource.setDatabaseName(_schemaName);
    dataSource.setUser(_dbUserName);
    if (null != _dbPassword)
    {
      dataSource.setPassword(_dbPassword);
    }
    dataSource.setSecureLevel("0");
    Connection con = dataSource.getConnection();
    con.setAutoCommit(true);
    return con;
  }

  public DatabaseType getDatabaseType()
  {
    return DatabaseType.SQLSERVER;
  }

  /** schema.xml's types are SQL Server's: only case and blanks are normalized. */
  public String getImplDataType(String dataType)
  {
    return dataType.toLowerCase().replaceAll("\\s+", "");
  }

  protected String quote(String identifier)
  {
    return "[" + identifier.replace("]", "]]") + "]";
  }

  protected String catalogName(String name)
  {
    return name;
  }

  protected String getIdentityClause()
  {
    return " IDENTITY(1,1)";
  }

  // ---------------------------------------------------------------- execution

  /**
   * Runs EXEC proc @in = ?, ..., @out = @o0 OUTPUT as one batch that selects the OUT values at
   * its end, since the parameter list is by name (TDS drivers pass OUT parameters only to plain
   * procedure calls).
   */
  public List<String> executeStoredProcedure(Connection con, String procedureName, List<String> inParameterNames,
      List<String> inParameterValues, List<String> outParameterNames) throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    for (int i = 0; i < outParameterNames.size(); i++)
    {
      sql.append((0 == i) ? "DECLARE " : ", ").append("@o").append(i).append(" nvarchar(4000)");
    }
    sql.append(outParameterNames.isEmpty() ? "" : "; ").append("EXEC ").append(quote(procedureName));
    String separator = " ";
    for (String name : inParameterNames)
    {
      sql.append(separator).append(parameterName(name)).append(" = ?");
      separator = ", ";
    }
    for (int i = 0; i < outParameterNames.size(); i++)
    {
      sql.append(separator).append(parameterName(outParameterNames.get(i))).append(" = @o").append(i).append(" OUTPUT");
      separator = ", ";
    }
    for (int i = 0; i < outParameterNames.size(); i++)
    {
      sql.append((0 == i) ? "; SELECT " : ", ").append("@o").append(i);
    }

    logSql(sql.toString());
    try (PreparedStatement stmt = con.prepareStatement(sql.toString()))
    {
      bind(stmt, inParameterValues);
      String[] row = drain(stmt, stmt.execute(), true)._lastRow;
      return (outParameterNames.isEmpty() || null == row) ? new ArrayList<String>()
                                                          : new ArrayList<String>(Arrays.asList(row));
    }
  }

  /** @return @name, for a plain identifier */
  private static String parameterName(String name) throws SQLException
  {
    if (!name.matches("[A-Za-z_][\\w$#@]*"))
    {
      throw new SQLException("Invalid procedure parameter name: " + name);
    }
    return "@" + name;
  }

  // ---------------------------------------------------------------- catalog

  protected List<ColumnDefinition> readColumns(String tableName, String catalogName) throws SQLException
  {
    List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
    for (String[] row : queryRows(COLUMN_QUERY, catalogName))
    {
      String type = row[1].toLowerCase();
      int length = Integer.parseInt(row[2]);
      switch (type)
      {
        case "char":
        case "varchar":
        case "binary":
        case "varbinary":
          type += "(" + ((-1 == length) ? "max" : String.valueOf(length)) + ")";
          break;
        case "nchar":
        case "nvarchar":
          type += "(" + ((-1 == length) ? "max" : String.valueOf(length / 2)) + ")";
          break;
        case "decimal":
        case "numeric":
          type += "(" + row[3] + "," + row[4] + ")";
          break;
        case "timestamp":
          type = "rowversion";
          break;
        default:
          break;
      }
      columns.add(new ColumnDefinition(tableName, lower(row[0]), type, type, isTrue(row[5]), normalizeDefault(row[7]),
                                       isTrue(row[6]), null));
    }
    return columns;
  }

  /** @return the default without the parentheses SQL Server wraps it in: ((0)) gives 0, ('A') gives 'A' */
  private static String normalizeDefault(String definition)
  {
    String value = (null == definition) ? null : definition.trim();
    while (null != value && value.startsWith("(") && closingParenthesis(value) == value.length() - 1)
    {
      value = value.substring(1, value.length() - 1).trim();
    }
    return value;
  }

  /** @return the index of the parenthesis closing the first one, or -1 */
  private static int closingParenthesis(String text)
  {
    int depth = 0;
    boolean quoted = false;
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if ('\'' == c)
      {
        quoted = !quoted;
      }
      else if (!quoted && '(' == c)
      {
        depth++;
      }
      else if (!quoted && ')' == c && 0 == --depth)
      {
        return i;
      }
    }
    return -1;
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
    return queryRows(REFERENCING_FOREIGN_KEY_QUERY, tableName, keyName);
  }

  public List<String> getEntityNamesByType(String entityType) throws SQLException
  {
    String[] types;
    switch (entityType.toUpperCase())
    {
      case "TABLE":
        types = new String[] { "U" };
        break;
      case "VIEW":
        types = new String[] { "V" };
        break;
      case "PROCEDURE":
        types = new String[] { "P" };
        break;
      case "FUNCTION":
        types = new String[] { "FN", "IF", "TF" };
        break;
      case "TRIGGER":
        types = new String[] { "TR" };
        break;
      default:
        return new ArrayList<String>();
    }
    String sql = "SELECT name FROM sysobjects WHERE xtype IN (" + String.join(", ", Collections.nCopies(types.length, "?"))
        + ") AND OBJECTPROPERTY(id, 'IsMSShipped') = 0 ORDER BY name";
    List<String> names = new ArrayList<String>();
    for (String[] row : queryRows(sql, types))
    {
      names.add(row[0]);
    }
    return names;
  }

  public String getCreationScriptByName(String entityType, String name) throws SQLException
  {
    List<String[]> rows = queryRows("SELECT OBJECT_DEFINITION(OBJECT_ID(?))", name);
    return (rows.isEmpty() || null == rows.get(0)[0]) ? "" : rows.get(0)[0];
  }

  // ---------------------------------------------------------------- DDL

  /**
   * Changes type and nullability with ALTER COLUMN; the column's default constraint is dropped
   * first (it would block the change) and the desired default added again.
   */
  public void alterColumn(ColumnDefinition desired, ColumnDefinition current) throws SQLException
  {
    String table = desired.getTableName();
    String type = getImplDataType(desired.getDataType());
    try
    {
      if (null != current.getDefaultValue())
      {
        String name = executeSingleValueQuery(DEFAULT_CONSTRAINT_QUERY, List.of(table, current.getColumnName()));
        if (null != name)
        {
          executeSQL("ALTER TABLE " + quote(table) + " DROP CONSTRAINT " + quote(name));
        }
      }
      if (!type.equals(current.getImplDataType()) || desired.isNullable() != current.isNullable())
      {
        executeSQL("ALTER TABLE " + quote(table) + " ALTER COLUMN " + quote(desired.getColumnName()) + " " + type
                   + (desired.isNullable() ? " NULL" : " NOT NULL"));
      }
      if (!StringUtil.isEmpty(desired.getDefaultValue()))
      {
        executeSQL("ALTER TABLE " + quote(table) + " ADD DEFAULT " + desired.getDefaultValue() + " FOR "
                   + quote(desired.getColumnName()));
      }
    }
    finally
    {
      clearTableDefinitionByName(table);
    }
  }

  /** SQL Server columns carry no sequence, so there is nothing to change. */
  public void alterSequenceDefinition(SequenceDefinition sequenceDef)
  {
  }

  protected String getDropIndexSql(IndexDefinition index)
  {
    return "DROP INDEX " + quote(index.getTableName()) + "." + quote(index.getIndexName());
  }

  /**
   * Drops a view, procedure, function or trigger if it exists; packages (Oracle only) are ignored.
   *
   * @param name the object name
   * @param entityType PACKAGE, PACKAGE BODY, FUNCTION, PROCEDURE, VIEW or TRIGGER
   */
  public void dropEntity(String name, String entityType) throws SQLException
  {
    switch (entityType)
    {
      case "FUNCTION":
      case "PROCEDURE":
      case "VIEW":
      case "TRIGGER":
        executeUpdate("IF OBJECT_ID(?) IS NOT NULL DROP " + entityType + " " + quote(name), List.of(name));
        break;
      default:
        break;
    }
  }

  /** Sets the database options indexed views need (those MSSqlSettingsValidator checks). */
  protected void enableIndexedViews(Connection con, String dbName) throws SQLException
  {
    execute(con, "ALTER DATABASE " + quote(dbName) + " SET ANSI_NULLS ON, ANSI_PADDING ON, ANSI_WARNINGS ON,"
                 + " ARITHABORT ON, CONCAT_NULL_YIELDS_NULL ON, QUOTED_IDENTIFIER ON, NUMERIC_ROUNDABORT OFF");
  }

  /** Allows snapshot isolation on the database (SQL Server 2005 and later). */
  protected void enableSnapshotIsolation(Connection con, String dbName) throws SQLException
  {
    execute(con, "ALTER DATABASE " + quote(dbName) + " SET ALLOW_SNAPSHOT_ISOLATION ON");
  }
}
