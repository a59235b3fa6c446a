/*
 * Creates and removes the SQL Server databases for an installation: the admin database and, for
 * each VI identifier, a main database, a _stats database and a _report login. Databases, logins
 * and users are made through the MSSqlMasterSchema built in the constructor. DbSchemaUpdater then
 * runs the schema scripts over an sa connection to each new database. The admin schema connection
 * is created once and cached, while VI and CMS schemas get a fresh MSSqlSchema on each call.
 */
package blackboard.installer.db.schema;

import blackboard.db.schema.DbSchema;
import blackboard.db.schema.impl.MSSqlSchema;
import blackboard.installer.logging.Logger;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class MSSqlInstaller extends DbInstaller
{

  /**
   * Connection to master as sa, created once in the constructor and used for every create, grant
   * and drop on the server.
   */
  MSSqlMasterSchema _masterSchema;

  /**
   * Null until the first getAdminDbSchema call, which creates it and then reuses it.
   */
  MSSqlSchema _adminDbSchema = null;

  public MSSqlInstaller(DbInstallProperties dbInstallProps) throws SQLException, InstantiationException,
      IllegalAccessException, ClassNotFoundException
  {
    super(dbInstallProps);
    _masterSchema = new MSSqlMasterSchema(_dbInstallProps.dbHostName, _dbInstallProps.dbPort,
        _dbInstallProps.dbInstanceName, _dbInstallProps.dbSysPassword, _dbInstallProps.dataFileDir,
        _dbInstallProps.logFileDir);
  }

  @Override
  public void createAdminDatabase() throws Exception
  {
    Logger logger = getLogger(_dbInstallProps.adminDbName);
    logger.info("--------------- Creating Admin Database " + _dbInstallProps.adminDbName + " ---------------");
    // The database and its same-named db_owner login must exist before the updater below can
    // connect to it.
    _masterSchema.createDatabase(_dbInstallProps.adminDbName, _dbInstallProps.adminDbPassword);

    MSSqlSchema dbSchema = (MSSqlSchema) getAdminDbSchema();

    // Update schema
    DbSchemaUpdater dbUpdater = new DbSchemaUpdater(new File(_dbInstallProps.blackboardHome
        + "\\system\\database\\admin\\"), dbSchema, getConfigProperties(), null);
    dbUpdater.setLogger(logger);
    dbUpdater.update();
  }

  @Override
  public void createVIDatabases(String bbuid, String dbPassword, String dbReportPass, String dbStatsPass)
      throws Exception
  {
    Logger logger = getLogger(bbuid);
    logger.info("--------------- Create VI Databases for " + bbuid + " ---------------");

    // VI schema creation
    logger.info("  ------------- Create Database " + bbuid + " -------------");
    // The VI database and its owner login must exist before the admin grant and the schema update
    // that follow.
    _masterSchema.createDatabase(bbuid, dbPassword);
    // The VI login gets read access to the admin database
    _masterSchema.grantAccess(_dbInstallProps.adminDbName, bbuid, "db_datareader");
    MSSqlSchema dbSchema = getVISchema(bbuid);

    // Update schema
    List<File> schemaDirs = getSchemaDirs(_dbInstallProps.blackboardHome + "/system/database/vi/");
    // Runs the directories that getSchemaDirs returns for the vi folder against the VI database as
    // sa, passing bbuid to the updater.
    DbSchemaUpdater viUpdater = new DbSchemaUpdater(schemaDirs, dbSchema, getConfigProperties(), bbuid);
    viUpdater.setLogger(logger);
    viUpdater.update();

    // bb_stats schema creation
    logger.info("  ------------- Create Database " + bbuid + "_stats -------------");
    _masterSchema.createDatabase(bbuid + "_stats", dbStatsPass);
    // The stats login gets read access to the VI and admin databases
    _masterSchema.grantAccess(bbuid, bbuid + "_stats", "db_datareader");
    _masterSchema.grantAccess(_dbInstallProps.adminDbName, bbuid + "_stats", "db_datareader");

    // The stats update uses its own sa connection built here, not getVIStatsDbSchema, which would
    // log in as the stats login.
    MSSqlSchema dbStatsSchema = new MSSqlSchema(_dbInstallProps.dbHostName, _dbInstallProps.dbPort,
        _dbInstallProps.dbInstanceName, bbuid + "_stats", "sa", _dbInstallProps.dbSysPassword);
    // Update schema
    DbSchemaUpdater statsUpdater = new DbSchemaUpdater(new File(_dbInstallProps.blackboardHome
        + "\\system\\database\\stats\\"), dbStatsSchema, getConfigProperties(), bbuid);
    statsUpdater.setLogger(logger);
    statsUpdater.update();

    // Report schema creation
    logger.info("  ------------- Create Database " + bbuid + "_report -------------");
    // No report database is made: only a login whose default database is bbuid and a user in bbuid
    // with no role, so SELECT on the matching views is granted explicitly below.
    _masterSchema.createLogin(bbuid + "_report", dbReportPass, bbuid);
    _masterSchema.grantAccess(bbuid, bbuid + "_report", null);

    // The views exist only after the VI schema update above, so this loop must follow it; matching
    // is case-insensitive, so ENTERPRISE_Users is granted and users_enterprise is not.
    List<String> viewNames = dbSchema.getEntityNamesByType("VIEW");
    for (String viewName : viewNames)
    {
      if (viewName.toLowerCase().startsWith("enterprise_"))
      {
        // The login name is bracket-quoted with any ] doubled, the same rule sqlIdentifier applies
        // in MSSqlMasterSchema.
        String sql = "GRANT SELECT ON " + viewName + " to [" + (bbuid + "_report").replace("]", "]]") + "]";
        dbSchema.executeSQL(sql);
      }
    }

    // default _admin scheduled job
    executeSqlFromFile(_masterSchema, dbSchema, "/system/database/misc/create_activity_accumulator_job.sql.template");
  }

  private MSSqlSchema getVISchema(String bbuid) throws Exception
  {
    return new MSSqlSchema(_dbInstallProps.dbHostName, _dbInstallProps.dbPort,
        _dbInstallProps.dbInstanceName, bbuid, "sa", _dbInstallProps.dbSysPassword);
  }

  @Override
  public void dropJReportDatabase() throws Exception
  {
    _masterSchema.dropTablespace(JREPORT_NAME);
    _masterSchema.dropUser(JREPORT_NAME);
  }

  @Override
  public void dropAdminDatabase() throws Exception
  {
    _masterSchema.dropUserAndTablespaces(_dbInstallProps.adminDbName);
  }

  @Override
  public void dropVIDatabases(String bbuid) throws Exception
  {
    // The job-removal script runs while the VI database still exists for dbSchema to connect to;
    // the report login is dropped before the VI and stats databases.
    MSSqlSchema dbSchema = getVISchema(bbuid);
    // Delete scheduled job who will query the _admin
    executeSqlFromFile(_masterSchema, dbSchema,
        "/system/database/misc/remove_activity_accumulator_job.sql.template");
    _masterSchema.dropUser(bbuid + "_report");
    _masterSchema.dropUserAndTablespaces(bbuid);
    _masterSchema.dropUserAndTablespaces(bbuid + "_stats");
  }

  @Override
  public DbSchema getAdminDbSchema() throws SQLException, InstantiationException, IllegalAccessException,
      ClassNotFoundException
  {
    // createAdminDatabase and schemaExists therefore share one connection object.
    if (_adminDbSchema == null)
    {
      _adminDbSchema = new MSSqlSchema(_dbInstallProps.dbHostName, _dbInstallProps.dbPort,
          _dbInstallProps.dbInstanceName, _dbInstallProps.adminDbName, "sa", _dbInstallProps.dbSysPassword);
    }
    return _adminDbSchema;
  }

  @Override
  public DbSchema getCMSAdminDbSchema() throws SQLException, InstantiationException, IllegalAccessException,
      ClassNotFoundException
  {
    return (getCMSDbSchema("cms", _dbInstallProps.dbCmsPassword));
  }

  @Override
  public DbSchema getCMSDbSchema(String dbName, String dbPass) throws SQLException, InstantiationException,
      IllegalAccessException, ClassNotFoundException
  {
    // Whatever dbName is given, the login is always cms_user with the caller's password.
    return new MSSqlSchema(_dbInstallProps.dbHostName, _dbInstallProps.dbPort, _dbInstallProps.dbInstanceName,
        dbName, "cms_user", dbPass);
  }

  @Override
  public DbSchema getVIDbSchema(String dbName, String dbPass) throws SQLException, InstantiationException,
      IllegalAccessException, ClassNotFoundException
  {
    // The login name equals the database name, matching the same-named login that createDatabase
    // makes for each database.
    return new MSSqlSchema(_dbInstallProps.dbHostName, _dbInstallProps.dbPort, _dbInstallProps.dbInstanceName,
        dbName, dbName, dbPass);
  }

  @Override
  public DbSchema getVIStatsDbSchema(String dbName, String dbPass) throws SQLException, InstantiationException,
      IllegalAccessException, ClassNotFoundException
  {
    return new MSSqlSchema(_dbInstallProps.dbHostName, _dbInstallProps.dbPort, _dbInstallProps.dbInstanceName,
        dbName, dbName, dbPass);
  }

  @Override
  public boolean schemaExists(String dbName) throws SQLException
  {
    try
    {
      DbSchema admin = getAdminDbSchema();
      // Compares names case-insensitively, with single quotes in dbName doubled, and returns
      // whatever executeSQL reports for the query.
      return admin.executeSQL("select name from master.dbo.sysdatabases where lower(name) = '"
          + dbName.toLowerCase().replace("'", "''") + "'");
    } catch (SQLException e)
    {
      throw e;
    } catch (Exception e)
    {
      // getAdminDbSchema can raise reflection exceptions that this signature does not declare, so
      // they are wrapped; SQLExceptions pass through unchanged.
      throw new IllegalStateException(e);
    }
  }
}
