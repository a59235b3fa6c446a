/*
 * Stand-in for the suite's schema library (not served), written from the installer's calls.
 */
package blackboard.db.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * One database schema (a SQL Server database or an Oracle user) reached through one shared,
 * auto-commit connection: statement execution, the catalog reader and the DDL the updater needs.
 */
public interface DbSchema
{
  /** The dialects; the names are the availability tokens of schema.xml. */
  enum DatabaseType
  {
    ORACLE, SQLSERVER
  }

  /** @return the shared connection; callers do not close it */
  Connection getConnection();

  /** @return a further connection with the same credentials, closed by the caller */
  Connection getNewConnection() throws SQLException;

  /** @return the SQL Server database name, or the Oracle user */
  String getSchemaName();

  String getHostName();

  /** @return the SQL Server instance or Oracle SID, "" when there is none */
  String getInstanceName();

  boolean isOracle();

  boolean isSqlServer();

  DatabaseType getDatabaseType();

  /** @return the database's spelling of a schema.xml data type */
  String getImplDataType(String dataType);

  /**
   * Runs the text as one statement or batch.
   *
   * @return true when a result set with at least one row came back
   */
  boolean executeSQL(String sql) throws SQLException;

  /** @return column 1 of the first row, or null when there is no row */
  String executeSingleValueQuery(String sql, List<String> params) throws SQLException;

  /** @return the number of rows changed */
  int executeUpdate(String sql, List<String> params) throws SQLException;

  /** Calls a procedure by parameter names on the shared connection; returns the OUT values in order. */
  List<String> executeStoredProcedure(String procedureName, List<String> inParameterNames,
      List<String> inParameterValues, List<String> outParameterNames) throws SQLException;

  /** Calls a procedure by parameter names on the given connection; returns the OUT values in order. */
  List<String> executeStoredProcedure(Connection con, String procedureName, List<String> inParameterNames,
      List<String> inParameterValues, List<String> outParameterNames) throws SQLException;

  /** @return the current definition (cached); empty lists when the table does not exist */
  TableDefinition getTableDefinitionByName(String tableName) throws SQLException;

  void clearTableDefinitionByName(String tableName);

  /** Creates the table with its columns, defaults and check constraints (and Oracle sequences). */
  void createTable(TableDefinition tableDef) throws SQLException;

  void addColumn(ColumnDefinition columnDef) throws SQLException;

  void alterColumn(ColumnDefinition desired, ColumnDefinition current) throws SQLException;

  void alterSequenceDefinition(SequenceDefinition sequenceDef) throws SQLException;

  void addConstraint(Constraint constraint) throws SQLException;

  /** Adds a constraint, first dropping the one of the same name on the table when nameAlreadyExists. */
  void addConstraint(Constraint constraint, boolean nameAlreadyExists) throws SQLException;

  void dropConstraint(Constraint constraint) throws SQLException;

  void createIndex(IndexDefinition indexDef) throws SQLException;

  void dropIndex(IndexDefinition indexDef) throws SQLException;

  /** Drops the indexes, primary key and unique constraints holding the column, with the foreign keys on them. */
  void dropRestrictingIndexesAndConstraintsOnColumn(TableDefinition tableDef, ColumnDefinition columnDef)
      throws SQLException;

  /** @return the names of the schema's objects of a type: TABLE, VIEW, SEQUENCE, FUNCTION, PROCEDURE, TRIGGER */
  List<String> getEntityNamesByType(String entityType) throws SQLException;

  /** @return the DDL text of an object */
  String getCreationScriptByName(String entityType, String name) throws SQLException;
}
