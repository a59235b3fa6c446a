/*
 * Installs and removes Oracle schemas for the admin database and for each VI instance, where each
 * schema is a database user with its own tablespaces. DDL and grants run through one
 * OracleMasterSchema connection made as sys, while schema objects are installed by DbSchemaUpdater
 * runs over connections opened as the target user. Creating a VI builds three users in order: the
 * main user, its _stats user, and a _report user that reads the main user's enterprise_ views
 * through synonyms. The admin connection is opened once and cached, and dropping a VI reads its
 * password from the admin schema's bb_instance table, so that schema must already exist.
 */
package blackboard.installer.db.schema;

import blackboard.db.schema.DbSchema;
import blackboard.db.schema.impl.OracleSchema;
import blackboard.installer.logging.Logger;

import java.io.File;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class OracleInstaller extends DbInstaller {
    
    /**
     * Connection made as sys, shared by every create, drop and grant in this class.
     */
    OracleMasterSchema _masterSchema;
        
    /**
     * Cache for getAdminDbSchema; stays null until that method first runs.
     */
    OracleSchema _adminDbSchema = null;

    
    /**
     * Builds the sys connection from the install properties, so a bad sys password or host fails
     * here rather than at the first install step.
     */
    public OracleInstaller(DbInstallProperties dbInstallProps) throws SQLException, InstantiationException,
                                                                      IllegalAccessException, ClassNotFoundException {
        super(dbInstallProps);
        
        _masterSchema = new OracleMasterSchema(_dbInstallProps.dbHostName, _dbInstallProps.dbPort, _dbInstallProps.dbInstanceName,
                                                   _dbInstallProps.dbSysPassword, _dbInstallProps.dataFileDir, _dbInstallProps.indexFileDir);
    }
       
    public void createAdminDatabase() throws Exception {
        
        Logger logger = getLogger(_dbInstallProps.adminDbName);
        
        logger.info("--------------- Creating Admin Database " + _dbInstallProps.adminDbName + " ---------------");

        // pre-create updates
        logger.info("Updating package dbms_random");
        // The dbms_random package and body are reloaded from files before the admin user exists,
        // and the public synonym and execute grant are then recreated to point at sys.dbms_random.
        executeSqlFromFile(_masterSchema, "/system/database/misc/dbms_random.package.sql");
        executeSqlFromFile(_masterSchema, "/system/database/misc/dbms_random.package-body.sql");
        _masterSchema.executeSQL("DROP PUBLIC SYNONYM dbms_random");
        _masterSchema.executeSQL("CREATE PUBLIC SYNONYM dbms_random FOR sys.dbms_random");
        _masterSchema.executeSQL("GRANT EXECUTE ON dbms_random TO public");
        
        // create db user
        _masterSchema.createDatabase(_dbInstallProps.adminDbName, _dbInstallProps.adminDbPassword);
        
        // install objects
        OracleSchema dbSchema = (OracleSchema)getAdminDbSchema();
        // The admin schema is installed from a single directory with a null bbuid, while VI
        // installs pass the bbuid and may use several directories.
        File dbDir = new File(_dbInstallProps.blackboardHome + "/system/database/admin/");
        DbSchemaUpdater dbUpdater = new DbSchemaUpdater(dbDir, dbSchema, getConfigProperties(), null);
        dbUpdater.setLogger(logger);
        dbUpdater.update();

        // post-create updates
        executeSqlFromFile(dbSchema, "/system/database/misc/dbms_jobs.sql");
        executeSqlFromFile(dbSchema,"/system/database/misc/rebuild_index.sql.template");
        executeSqlFromFile(_masterSchema, "/system/database/misc/analyze_sys.sql");  
    }
    
    
    /**
     * Builds the VI user bbuid, then bbuid_stats, then bbuid_report; the report step relies on the
     * bbuid_DATA tablespace and the enterprise_ views created earlier, so this order must be kept.
     */
    public void createVIDatabases(String bbuid, String dbPassword, String dbReportPass, String dbStatsPass) throws Exception {
        
        Logger logger = getLogger(bbuid);
        
        logger.info("--------------- Create VI Databases for " + bbuid + " ---------------");

        // create db
        logger.info("  ------------- Create Database " + bbuid + " -------------");
        // Makes the user and its bbuid_data and bbuid_indx tablespaces; existing ones are kept,
        // since createDatabase checks before each create.
        _masterSchema.createDatabase(bbuid, dbPassword);
        // Uses the password passed in rather than the bb_instance lookup of the one-argument
        // overload.
        OracleSchema dbSchema = getVISchema(bbuid, dbPassword);
       
        List<File> schemaDirs = this.getSchemaDirs(_dbInstallProps.blackboardHome + "/system/database/vi/");
        DbSchemaUpdater viUpdater = new DbSchemaUpdater(schemaDirs, dbSchema, getConfigProperties(), bbuid);
        viUpdater.setLogger(logger);
        // fix_seq_nums is called below only after this update, since it must exist in the new
        // schema before it can be run.
        viUpdater.update();
        
        // post-create updates
        executeSqlFromFile(dbSchema, "/system/database/misc/dbms_jobs.sql");
        executeSqlFromFile(dbSchema,"/system/database/misc/rebuild_index.sql.template");
        
        // call the procedures to fix sequence
        dbSchema.executeSQL("BEGIN fix_seq_nums(); END;");
        

        // create stats db
        logger.info("  ------------- Create Database " + bbuid + "_stats -------------");
        _masterSchema.createDatabase(bbuid + "_stats", dbStatsPass);
        // Opened directly, so this connection gets no extra dictionary grant beyond what
        // createDatabase already gave the _stats user.
        OracleSchema dbStatsSchema = new OracleSchema(_dbInstallProps.dbHostName, _dbInstallProps.dbPort, _dbInstallProps.dbInstanceName,  bbuid + "_stats", dbStatsPass);
        
        // special fix for bb_bb60 database
        if(bbuid.contentEquals("bb_bb60")){
            // For this one bbuid a grant script is run in the main VI schema before the stats
            // schema objects are installed.
            executeSqlFromFile(dbSchema, "/system/database/stats/misc/grant_ods_create_affiliation_pk1_execute.sql");
        }
        
        DbSchemaUpdater statsUpdater = new DbSchemaUpdater(new File(_dbInstallProps.blackboardHome + "/system/database/stats/"), 
                                                  dbStatsSchema,
                                                  getConfigProperties(), bbuid);
        statsUpdater.setLogger(logger);
        statsUpdater.update();

        // post-create updates
        executeSqlFromFile(dbStatsSchema, "/system/database/misc/dbms_jobs.sql");
        executeSqlFromFile(dbStatsSchema,"/system/database/misc/rebuild_index.sql.template");

        
        logger.info("  ------------- Create Database " + bbuid + "_report -------------");
        
        // create reporting user
        StringBuffer sql = new StringBuffer();
        // Unlike createDatabase, an existing report user is dropped with CASCADE and recreated
        // rather than kept. The password is placed in double quotes, keeping its case, and its
        // single quotes are doubled because it sits inside the EXECUTE IMMEDIATE string literal.
        // The report user has no tablespaces of its own and defaults to bbuid_DATA.
        sql.append(" DECLARE ");
        sql.append("    v_row_count number; ");
        sql.append(" BEGIN ");
        sql.append("   SELECT COUNT(username) INTO v_row_count FROM dba_users WHERE username=upper('"+bbuid+"_report'); ");
        sql.append("   IF(v_row_count!=0) THEN ");
        sql.append("      EXECUTE IMMEDIATE 'DROP USER "+bbuid+"_report CASCADE'; ");
        sql.append("   END IF; ");
        sql.append("   EXECUTE IMMEDIATE 'CREATE USER "+bbuid+"_report IDENTIFIED BY \""+dbReportPass.replace("'", "''")+"\"  default TABLESPACE  " +
                                         bbuid + "_DATA TEMPORARY TABLESPACE temp'; ");
        sql.append(" END; ");
        _masterSchema.executeSQL(sql.toString());

        // CONNECT is the only system privilege given to the report user; what it can read comes
        // from the grants in the loop below.
        _masterSchema.executeSQL("GRANT CONNECT to "+bbuid+"_report");

        // get all views with prefix enterprise_
        List<String> viewNames = dbSchema.getEntityNamesByType("VIEW");
        // View names come from the VI user's own connection, and the prefix test is
        // case-insensitive. For a view ENTERPRISE_USERS, the report user is granted select on
        // bbuid.ENTERPRISE_USERS and given the private synonym bbuid_report.ENTERPRISE_USERS, so
        // it can query the view without the owner prefix.
        for(String viewName : viewNames){
            if(viewName.toLowerCase().startsWith("enterprise_")){
                logger.info("Grant select on " + viewName);
                _masterSchema.executeSQL("GRANT SELECT ON " + bbuid + "." + viewName + " to " + bbuid + "_report");
                _masterSchema.executeSQL("CREATE OR REPLACE SYNONYM "+ bbuid + "_report." + viewName + " FOR " + bbuid + "." + viewName );
            }
        }

        // create activity accumulator job
        executeSqlFromFile(dbSchema,"/system/database/misc/create_activity_accumulator_job.sql.template");
    }
    

    /**
     * Logs in as the VI user with the VI password registered for it in bb_instance.
     */
    private OracleSchema getVISchema(String bbuid) throws Exception {
        // Goes through the cached admin connection, so the admin schema and its bb_instance row
        // for bbuid must exist.
        return getVISchema(bbuid, getAdminDbSchema().executeSingleValueQuery("select db_pass from bb_instance where bbuid = ?",
                                                                              Collections.singletonList(bbuid)));
    }
    
    
    /**
     * get the schema for a vi db
     * @param bbuid
     * @param dbPassword
     * @return
     * @throws Exception
     */
    private OracleSchema getVISchema(String bbuid, String dbPassword) throws Exception {
        // Opens a fresh connection on each call; nothing is cached or granted here.
        return new OracleSchema(_dbInstallProps.dbHostName, 
                                      _dbInstallProps.dbPort,
                                      _dbInstallProps.dbInstanceName, 
                                      bbuid, dbPassword);
    }
    
    @Override
    public void dropJReportDatabase() throws Exception {
        // Drops the user named by JREPORT_NAME and its _DATA and _INDX tablespaces.
        _masterSchema.dropUserAndTablespaces(JREPORT_NAME);
    }
    
    
    /* (non-Javadoc)
     * @see blackboard.installer.db.schema.DbInstaller#dropAdminDatabase()
     */
    public void dropAdminDatabase() throws Exception {
        // drop admin database
        _masterSchema.dropUserAndTablespaces(_dbInstallProps.adminDbName);
    }
    
    /**
     * drops a vi database together with its report user and stats database.
     * @param bbuid
     * @throws Exception
     */
    public void dropVIDatabases(String bbuid) throws Exception {
        
        // The password comes from bb_instance, so the VI must still be registered there when this
        // is called.
        OracleSchema dbSchema = getVISchema(bbuid);
        
        // The activity accumulator job is removed while the VI user still exists, before any user
        // is dropped.
        executeSqlFromFile(dbSchema, "/system/database/misc/remove_activity_accumulator_job.sql.template");
        
        // The report user holds only grants and synonyms on the VI schema, so dropUser removes it
        // with no tablespaces, and it goes first.
        _masterSchema.dropUser(bbuid + "_report");

        // drop data
        _masterSchema.dropUserAndTablespaces(bbuid);

        // drop stats
        _masterSchema.dropUserAndTablespaces(bbuid + "_stats");
    }
    
    
    public DbSchema getAdminDbSchema() throws SQLException, InstantiationException,
            IllegalAccessException, ClassNotFoundException {
        
        // The select any dictionary grant is issued only on the first call. createAdminDatabase
        // reaches this only after the admin user is created, so the grantee exists.
        if(_adminDbSchema == null){
            // Grant some privileges need to morph Oracle Schema
            _masterSchema.executeSQL("GRANT select any dictionary to " + _dbInstallProps.adminDbName);
            _adminDbSchema = new OracleSchema(_dbInstallProps.dbHostName, _dbInstallProps.dbPort, _dbInstallProps.dbInstanceName,
                                                       _dbInstallProps.adminDbName, _dbInstallProps.adminDbPassword);
        }
        
        return _adminDbSchema;
    }
    
    
    public DbSchema getCMSAdminDbSchema() throws SQLException, InstantiationException,
            IllegalAccessException, ClassNotFoundException {
            
        // Uses the fixed user name cms with the CMS password from the properties.
        return getCMSDbSchema("cms", _dbInstallProps.dbCmsPassword);
    }

    
    
    
    public DbSchema getCMSDbSchema(String dbName, String dbPass) 
                               throws SQLException, InstantiationException,
                                      IllegalAccessException, ClassNotFoundException {

        return new OracleSchema(_dbInstallProps.dbHostName, _dbInstallProps.dbPort, _dbInstallProps.dbInstanceName,
                                                  dbName, dbPass);
    }
    
    
    /**
     * Each call reissues the dictionary grant and opens a new connection; nothing is cached,
     * unlike the admin schema.
     */
    public DbSchema getVIDbSchema(String dbName, String dbPass) 
    throws SQLException, InstantiationException, IllegalAccessException, 
           ClassNotFoundException {
        // Grant some privileges need to morph Oracle Schema
        _masterSchema.executeSQL("GRANT select any dictionary to " + dbName);
        return new OracleSchema(_dbInstallProps.dbHostName, _dbInstallProps.dbPort, _dbInstallProps.dbInstanceName,
                                                    dbName, dbPass);
    }
    
    /**
     * Same as getVIDbSchema, reissuing the grant and opening a new connection on every call.
     */
    @Override
    public DbSchema getVIStatsDbSchema(String dbName, String dbPass) 
    throws SQLException, InstantiationException, IllegalAccessException, 
           ClassNotFoundException {
        // Grant some privileges need to morph Oracle Schema
        _masterSchema.executeSQL("GRANT select any dictionary to " + dbName);

        return new OracleSchema(_dbInstallProps.dbHostName, _dbInstallProps.dbPort, _dbInstallProps.dbInstanceName,
                                                    dbName, dbPass);
    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see blackboard.installer.db.schema.DbInstaller#schemaExists(java.lang.String)
     */
    public boolean schemaExists(String dbName) throws SQLException {
        
        try {
            DbSchema admin =  getAdminDbSchema();
            // Both sides are lowercased and single quotes doubled, so bb_X and BB_X match the same
            // user. The boolean returned is whatever the admin schema's executeSQL reports for
            // this query.
            return admin.executeSQL("select username from dba_users where lower(username) = '" + dbName.toLowerCase().replace("'", "''") + "'");
        } catch (SQLException e) {
            // SQLException passes through unchanged; other exceptions from opening the admin
            // connection are wrapped in IllegalStateException, because this method declares only
            // SQLException.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
   
    
}
