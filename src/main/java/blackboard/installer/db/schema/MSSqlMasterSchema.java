/*
 * Runs server-level administration against the master database as sa: creating databases with
 * fixed file sizes, logins, per-database users and role memberships, and dropping them again.
 * Every statement is built as T-SQL text, with names escaped by sqlLiteral inside quoted strings
 * and by sqlIdentifier inside brackets. Many statements first check the system tables, so
 * rerunning them on existing objects does nothing. Per-database work opens a separate sa
 * connection to the target database and closes it in a finally block. isSQLServer2005 chooses
 * between CREATE LOGIN/CREATE USER syntax and the older stored procedures.
 */
package blackboard.installer.db.schema;

import blackboard.db.DbUtil;
import blackboard.db.schema.impl.MSSqlSchema;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

/**
 * Schema connected to the SQL Server master database, used to create and
 * drop databases, logins and users.
 *
 */
public class MSSqlMasterSchema extends MSSqlSchema
{
  /**
   * Directory for the .mdf data file of each database createDatabase makes; _logFileDir holds the
   * .ldf log file.
   */
  private String _dataFileDir;
  private String _logFileDir;

  public MSSqlMasterSchema(String dbHostName, String portNumber, String dbInstanceName, String dbSAPassword,
      String dataFileDir, String logFileDir) throws SQLException, InstantiationException, IllegalAccessException,
      ClassNotFoundException
  {
    // Always connects to master, where sysdatabases and syslogins are queried.
    super(dbHostName, portNumber, dbInstanceName, "master", "sa", dbSAPassword);
    _dataFileDir = dataFileDir;
    _logFileDir = logFileDir;
  }

  /**
   * Create the database if it does not exist, with a login and a db_owner
   * user of the same name
   *
   * @param dbName
   * @param dbPassword
   * @throws SQLException
   */
  public void createDatabase(String dbName, String dbPassword) throws SQLException, InstantiationException,
      IllegalAccessException, ClassNotFoundException
  {
    // The CREATE runs only if no database of that name exists; for dbName bb1 the data file is
    // bb1_data.mdf in _dataFileDir at 50MB growing by 2MB, and the log is bb1_log.ldf in
    // _logFileDir at 20MB growing by 1MB.
    String sql = new StringBuilder().append("IF(SELECT name FROM sysdatabases WHERE name = '").append(
        sqlLiteral(dbName)).append("') IS NULL ").append(" CREATE DATABASE ").append(sqlIdentifier(dbName)).append(
        " ON ").append("   PRIMARY (NAME=").append(sqlIdentifier(dbName + "_data")).append(",FILENAME='").append(
        sqlLiteral(_dataFileDir)).append("\\").append(sqlLiteral(dbName)).append(
        "_data.mdf',SIZE=50MB,FILEGROWTH=2MB) ").append("   LOG ON (NAME=").append(sqlIdentifier(dbName + "_log"))
        .append(",FILENAME='").append(sqlLiteral(_logFileDir)).append("\\").append(sqlLiteral(dbName)).append(
            "_log.ldf',SIZE=20MB,FILEGROWTH=1MB) ").toString();

    executeSQL(sql);
    enableIndexedViews(getConnection(), dbName);

    if (isSQLServer2005())
    {
      enableSnapshotIsolation(getConnection(), dbName);
    }

    // Create default user
    createLogin(dbName, dbPassword, dbName);
    // The login made just above, named after dbName and defaulting to it, becomes a db_owner user
    // inside the new database.
    grantAccess(dbName, dbName, "db_owner");
  }

  public void createLogin(String dbUserName, String dbPassword, String defaultDbName) throws SQLException
  {
    StringBuffer sql = new StringBuffer();
    // Skips creation if the login already exists; both branches set the default database.
    sql.append("IF(SELECT name FROM syslogins WHERE name = '").append(sqlLiteral(dbUserName)).append("') IS NULL");
    if (isSQLServer2005())
    {
      sql.append(" CREATE LOGIN ").append(sqlIdentifier(dbUserName)).append(" WITH PASSWORD = '").append(
          sqlLiteral(dbPassword)).append("', DEFAULT_DATABASE = ").append(sqlIdentifier(defaultDbName));
    }
    else
    {
      sql.append("  EXEC sp_addlogin '").append(sqlLiteral(dbUserName)).append("', '").append(sqlLiteral(dbPassword))
          .append("', '").append(sqlLiteral(defaultDbName)).append("'");
    }
    executeSQL(sql.toString());
  }

  public void grantAccess(String dbName, String loginName, String permission) throws SQLException,
      InstantiationException, IllegalAccessException, ClassNotFoundException
  {
    // sysusers is per database, so the user check and role change run over an sa connection to
    // dbName, closed in the finally block; the version check still uses the master connection.
    MSSqlSchema dbSchemaUtil = new MSSqlSchema(_dbHostName, _dbPortNumber, _dbInstanceName, dbName, "sa", _dbPassword);

    try
    {
      StringBuffer sqlBuf = new StringBuffer();
      sqlBuf.append("IF(SELECT name FROM sysusers WHERE name = '").append(sqlLiteral(loginName)).append("') IS NULL");

      if (isSQLServer2005())
      {
        sqlBuf.append(" CREATE USER ").append(sqlIdentifier(loginName)).append(" FOR LOGIN ").append(
            sqlIdentifier(loginName));
      }
      else
      {
        sqlBuf.append(" EXEC sp_grantdbaccess '").append(sqlLiteral(loginName)).append("'");
      }
      String sql = sqlBuf.toString();

      dbSchemaUtil.executeSQL(sql);

      // A null permission only creates the user, which is how the report login is added.
      if (permission != null)
      {
        sql = "sp_addrolemember '" + sqlLiteral(permission) + "', '" + sqlLiteral(loginName) + "'";
        dbSchemaUtil.executeSQL(sql);
      }
    }
    finally
    {
      dbSchemaUtil.getConnection().close();
    }
  }

  public void createSchema(String dbName, String loginName) throws SQLException, InstantiationException,
      IllegalAccessException, ClassNotFoundException
  {
    // On other servers the call returns without creating anything or raising an error.
    if (!isSQLServer2005())
    {
      return;
    }

    MSSqlSchema dbSchemaUtil = new MSSqlSchema(_dbHostName, _dbPortNumber, _dbInstanceName, dbName,
        "sa", _dbPassword);

    try
    {
      dbSchemaUtil.executeSQL("CREATE SCHEMA " + sqlIdentifier(dbName) + " AUTHORIZATION " + sqlIdentifier(loginName));
      dbSchemaUtil.executeSQL("ALTER USER " + sqlIdentifier(loginName) + " WITH DEFAULT_SCHEMA = "
          + sqlIdentifier(dbName));
    }
    finally
    {
      dbSchemaUtil.getConnection().close();
    }
  }

  /**
   * Drop user with same name
   *
   * @param dbUserName
   * @throws SQLException
   */
  public void dropUser(String dbUserName, boolean safeDropUser) throws SQLException
  {
    // Drop the user in all databases
    StringWriter sw = new StringWriter();
    // Builds one T-SQL batch that removes the same-named user from every database in sysdatabases,
    // then KILLs each session logged in as dbUserName.
    PrintWriter pw = new PrintWriter(sw);

    pw.println("DECLARE ");
    pw.println("   @name varchar(50), ");
    pw.println("   @spid NUMERIC, ");
    pw.println("   @cmd VARCHAR(300); ");

    pw.println("   DECLARE adb CURSOR LOCAL FOR ");
    pw.println("      SELECT name ");
    pw.println("      FROM sysdatabases; ");

    pw.println("   DECLARE ap CURSOR LOCAL FOR ");
    pw.println("      SELECT spid ");
    pw.println("      FROM sysprocesses ");
    pw.println("      WHERE loginame = '" + sqlLiteral(dbUserName) + "'; ");

    pw.println("BEGIN ");
    pw.println("   OPEN adb; ");
    pw.println("   FETCH NEXT FROM adb INTO @name; ");
    pw.println("   WHILE @@FETCH_STATUS = 0 ");
    pw.println("   BEGIN ");
    // The name sits in a literal inside the @cmd literal, so quotes are doubled twice: O'Neil
    // becomes O''''Neil in the batch, O''Neil inside @cmd, and O'Neil when EXEC runs it.
    String nestedUserName = sqlLiteral(sqlLiteral(dbUserName));
    pw.println("      SET @cmd='use ' + @name + '; if ((select count(*) from sysusers where name=''" + nestedUserName
        + "'')>0) exec sp_dropuser ''" + nestedUserName + "'';'; ");
    pw.println("      EXEC(@cmd); ");
    pw.println("      FETCH NEXT FROM adb INTO @name; ");
    pw.println("   END ");
    pw.println("   CLOSE adb; ");

    // Sessions are killed before the login is dropped, since SP_DROPLOGIN is refused while the
    // login is connected.
    pw.println("   OPEN ap; ");
    pw.println("   FETCH NEXT FROM ap INTO @spid; ");
    pw.println("   WHILE @@FETCH_STATUS = 0 ");
    pw.println("   BEGIN ");
    pw.println("      SET @cmd='KILL '+ str(@spid); ");
    pw.println("      EXEC(@cmd); ");
    pw.println("      FETCH NEXT FROM ap INTO @spid; ");
    pw.println("   END ");
    pw.println("   CLOSE ap; ");
    pw.println("END ");
    pw.flush();
    executeSQL(sw.toString());

    StringBuffer sql = new StringBuffer();
    sql.append("IF(SELECT name FROM syslogins WHERE name = '" + sqlLiteral(dbUserName) + "') IS NOT NULL ");
    sql.append("  EXEC SP_DROPLOGIN '" + sqlLiteral(dbUserName) + "' ");
    executeSQL(sql.toString());
  }

  /**
   * Drop user and tablespace with same name
   *
   * @param dbName
   * @throws SQLException
   */
  protected void dropUserAndTablespaces(String dbName) throws SQLException
  {
    // Removes the login's users and sessions first, then kills the remaining sessions in the
    // database and drops it.
    dropUser(dbName);
    dropTablespace(dbName);
  }

  public void dropUser(String dbUserName) throws SQLException
  {
    dropUser(dbUserName, false);
  }

  /**
   * Drop tablespace
   *
   * @param dbName
   * @throws SQLException
   */
  protected void dropTablespace(String dbName) throws SQLException
  {
    StringBuffer sql = new StringBuffer();
    // Each session connected to dbName is killed first so DROP DATABASE is not blocked by the
    // database being in use.
    sql.append(" DECLARE ");
    sql.append("    @spid NUMERIC,  ");
    sql.append("    @cmd VARCHAR(100); ");
    sql.append("    DECLARE ap CURSOR LOCAL FOR ");
    sql.append("       SELECT spid ");
    sql.append("       FROM sysprocesses ");
    sql.append("       WHERE dbid in (SELECT dbid FROM sysdatabases WHERE name=('" + sqlLiteral(dbName) + "')); ");

    sql.append(" BEGIN ");
    sql.append("    OPEN ap; ");
    sql.append("    FETCH NEXT FROM ap INTO @spid; ");
    sql.append("    WHILE @@FETCH_STATUS = 0 ");
    sql.append("    BEGIN ");
    sql.append("       SET @cmd='KILL '+ str(@spid); ");
    sql.append("       EXEC(@cmd); ");
    sql.append("       FETCH NEXT FROM ap INTO @spid; ");
    sql.append("    END ");
    sql.append("    CLOSE ap; ");
    sql.append(" END ");
    executeSQL(sql.toString());

    sql = new StringBuffer();
    // Skipped when no database of that name exists, so dropping twice is harmless.
    sql.append(" IF(SELECT name FROM sysdatabases WHERE name = '" + sqlLiteral(dbName) + "') IS NOT NULL ");
    sql.append("   DROP DATABASE " + sqlIdentifier(dbName) + " ");
    executeSQL(sql.toString());
  }

  protected boolean isSQLServer2005()
  {

    // Asked on the master connection before each version-dependent statement; the answer is not
    // cached.
    return (DbUtil.isSQLServer2005(getConnection()));

  }

  private static String sqlLiteral(String value)
  {
    // Doubles single quotes for use inside a '...' literal, e.g. O'Neil to O''Neil; null stays
    // null.
    return value == null ? null : value.replace("'", "''");
  }

  private static String sqlIdentifier(String name)
  {
    // Wraps a name in brackets, doubling any ], so a]b becomes [a]]b]; null becomes [null] through
    // String.valueOf.
    return "[" + String.valueOf(name).replace("]", "]]") + "]";
  }
}
