/*
 * Base for database-specific installers: getInstance picks the Oracle or the MSSql subclass from
 * the install properties. Subclasses supply the create, drop and schema-lookup steps.
 * installOrUpdateAllDatabases chains those steps together. It drops the report database and
 * recreates the admin database, then rebuilds the VI databases for each row in bb_instance, or
 * creates and registers a default instance when the table is empty. Every method reads the shared
 * DbInstallProperties for the home directory, host, port and instance name. Helpers parse schema
 * manifests, build per-schema loggers and run SQL files, filling in template tokens first.
 */
package blackboard.installer.db.schema;

import blackboard.db.schema.DbSchema;
import blackboard.installer.Strings;
import blackboard.installer.file.FileEntry;
import blackboard.installer.logging.EchoLogger;
import blackboard.installer.logging.FileLogger;
import blackboard.installer.logging.Logger;
import blackboard.installer.logging.ProxyLogger;
import blackboard.installer.logging.StreamLogger;
import blackboard.installer.logging.TimestampLogger;
import blackboard.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
* This class provides methods that should apply to any
* database-specific installer process. 
*
* If the need arises additional functionality be added, the common methods 
* should be added to this class, with implementations being added to 
* the database-specific subclasses.
*
*/
public abstract class DbInstaller 
{
    protected static final String JREPORT_NAME = "bb_jreport";
    
    // Members to use in database-specific implementations
    DbInstallProperties _dbInstallProps;

    /**
     * Subclasses and this class read the stored properties' fields directly, so they must be
     * initialized before any install method runs.
     */
    protected DbInstaller(DbInstallProperties dbInstallProps)
    {
        _dbInstallProps  = dbInstallProps;
    }
    
    public static DbInstaller getInstance(DbInstallProperties props) 
           throws Exception
    {
        // Any configuration not flagged as Oracle, including one with no database type at all,
        // gets the MSSql installer.
        if (props.isOracle)
        {
            return new OracleInstaller(props);
        }
        else
        {
            return new MSSqlInstaller(props);
        }
    }
    
    public abstract void createAdminDatabase() throws Exception;    
    public abstract void createVIDatabases(
         String bbuid, String dbPassword, String dbReportPassword, String dbStatsPass) throws Exception;
    
    /**
     * The result always starts with schemaDir itself, even if it does not exist. Manifest entries
     * follow in file order, duplicates kept. For example, a manifest holding "# note", " sub1 ", a
     * blank line and "gone", where only sub1 exists, yields [schemaDir, schemaDir/sub1].
     */
    protected List<File> getSchemaDirs(String schemaDir) throws Exception
    {
        List<File> schemaDirs = new LinkedList<File>();
        schemaDirs.add(new File(schemaDir));
        File manifest = new File(schemaDir,"manifest.txt");
        // With no manifest, the list holds only the root directory.
        if (manifest.exists())
        {
            BufferedReader br = new BufferedReader(new FileReader(manifest));
            for (String line = br.readLine() ; line != null; line = br.readLine()) 
            {
                line = line.trim();     
                // ignore comment and blank lines
                if (!line.startsWith("#") && !line.equals(""))
                {
                    // Each entry is resolved relative to schemaDir. Entries that do not exist are
                    // skipped silently rather than failing the install.
                    File subSchemaDir = new File(schemaDir,line);
                    if (subSchemaDir.exists())
                    {
                        schemaDirs.add(subSchemaDir);
                    }
                } 
            }
            br.close();
        }
        return schemaDirs;        
    }
    
    // Overloaded method to get sub-schemas using FileEntry classes
    public List<FileEntry> getSchemaDirs(String schemaDir, FileEntry fileEntry) throws Exception
    {
        List<FileEntry> schemaDirs = new LinkedList<FileEntry>();
        // Unlike the File overload, a missing root is left out of the list. No manifest is read
        // then, so the result is empty.
        FileEntry rootSchemaDir = fileEntry.getFileEntry(schemaDir);
        if (rootSchemaDir != null)
        {
            schemaDirs.add(rootSchemaDir);
        }
        
        FileEntry manifest = rootSchemaDir != null ? rootSchemaDir.getFileEntry("manifest.txt") : null;
        if (manifest != null)
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(manifest.getInputStream()));
            for (String line = br.readLine() ; line != null; line = br.readLine()) 
            {
                line = line.trim();     
                // ignore comment and blank lines
                if (!line.startsWith("#") && !line.equals(""))
                {
                    FileEntry subSchemaDir = rootSchemaDir.getFileEntry(line);
                    if (subSchemaDir != null)
                    {
                        schemaDirs.add(subSchemaDir);
                    }
                } 
            }
            br.close();
        }
        return schemaDirs;        
    }
    public abstract void dropAdminDatabase() throws Exception;
    public abstract void dropJReportDatabase() throws Exception;
    public abstract void dropVIDatabases(String bbuid) throws Exception;

    /**
     * Progress is reported in three steps: start, after the admin database is created, and after
     * every VI database is handled.
     */
    public void installOrUpdateAllDatabases(
         String defaultBbuid, String defaultDbPassword, String defaultDbReportPassword,
            String defaultDbStatsPass, String defaultIsDefaultInd, String defaultViHost, 
            String defaultViDomain, String defaultDescription) throws Exception 
    {
        ProxyLogger proxyLogger = new ProxyLogger(_dbInstallProps.blackboardHome);
        proxyLogger.startProgress(3, null);

        proxyLogger.setProgress(1, null);
        
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rst = null;
        try
        {
            // The report database is dropped before the admin database is created, and it is not
            // recreated in this method.
            dropJReportDatabase();
            // Create the admin DB fresh
            createAdminDatabase();            
            proxyLogger.setProgress(2, null);

            DbSchema adminSchema = getAdminDbSchema();
            // find all the instances defined in the bb_instance table
            // and upgrade them
            String sql = "select bbuid,db_pass,stat_db_pass from bb_instance";
            
            con = adminSchema.getConnection();
            stmt = con.prepareStatement(sql);
            
            rst = stmt.executeQuery();
            // Stays true only when bb_instance returns no rows. That is how a fresh install is
            // told apart from an update.
            boolean createDefaultVI = true;
            while (rst.next())
            {
                createDefaultVI = false;
                String bbuid = rst.getString("bbuid");
                String dbPass = rst.getString("db_pass");
                // db_pass from the admin database is used as the report password too
                String dbStatsPass = rst.getString("stat_db_pass");
                // Each existing instance is rebuilt with the credentials stored for it, not with
                // the default arguments.
                createVIDatabases(bbuid, dbPass, dbPass, dbStatsPass);                
            }
            // must be a fresh install, need to create the default VI info
            // as well as register things in the bb_instance table
            if (createDefaultVI)
            {
                // The defaults are used only on the fresh-install path, and registration follows
                // creation so the new instance gets rows in bb_instance.
                createVIDatabases(defaultBbuid, defaultDbPassword, defaultDbReportPassword, defaultDbStatsPass);
                registerVIDatabases(defaultBbuid, defaultDbPassword, defaultDbReportPassword, 
                                     defaultDbStatsPass,
                                      defaultIsDefaultInd, defaultViHost, defaultViDomain, defaultDescription);
            }
            
            proxyLogger.setProgress(3, null);
            proxyLogger.stopProgress();
            proxyLogger.startProgress(-1, null);
        }
        catch (Exception e)
        {
            // The stack trace is printed to stdout before the exception is rethrown unchanged to
            // the caller.
            e.printStackTrace(System.out);
            throw e;
        }
        finally
        {
            // The result set is closed before its statement, the reverse of the order they were
            // opened.
            if (rst != null)
            {
                rst.close();
            }
            if (stmt != null)
            {
                stmt.close();
            }
        }
    }
    
    
    /**
     * Registration happens only once per bbuid. If a row already exists, nothing is written, so
     * calling again with the same bbuid does nothing.
     */
    public void registerVIDatabases(
        String bbuid, String dbPassword, String dbReportPassword, String dbStatsPass, String defaultInd,
        String viHost, String viDomain, String description) throws Exception
    {                
        DbSchema adminSchema = getAdminDbSchema();
        
        // If the instance exists, we can return, otherwise we must insert 
        // parameters into bb_instance and bb_instance_host
        String sql = "select count(*) from BB_INSTANCE where bbuid = ?";
        List<String> paramList = new ArrayList<String>();
        paramList.add(bbuid);
        // The count comes back as a string, and only the exact text "0" leads to the inserts.
        String strCount = adminSchema.executeSingleValueQuery(sql, paramList);
        if ("0".equals(strCount))
        {            
            // Names and values are paired by position, so every name added must be followed by its
            // value in the same order.
            List<String> inParamNameList = new ArrayList<String>();
            List<String> inParamValueList = new ArrayList<String>();
            List<String> outParamNameList = new ArrayList<String>();                
            outParamNameList.add("pk1");
            
            // bb_instance
            inParamNameList.add("bbuid");
            inParamValueList.add(bbuid);
            inParamNameList.add("name");
            // For bbuid "bb5" this gives "My Bb Instance bb5", which is also reused in the host
            // row's description below.
            String longName = "My Bb Instance " + bbuid;
            inParamValueList.add(longName);
            inParamNameList.add("db_type");
            // The database type comes from the live admin schema, not from the properties flag.
            inParamValueList.add(adminSchema.isOracle() ? "oracle" : "mssql");
            inParamNameList.add("db_host");
            inParamValueList.add(_dbInstallProps.dbHostName);
            inParamNameList.add("db_port");
            inParamValueList.add(_dbInstallProps.dbPort);
            inParamNameList.add("db_user");
            // The database user name is the bbuid itself.
            inParamValueList.add(bbuid);
            inParamNameList.add("db_pass");
            inParamValueList.add(dbPassword);
            inParamNameList.add("db_instance");
            inParamValueList.add(_dbInstallProps.dbInstanceName);
            inParamNameList.add("description");
            inParamValueList.add(description);
            inParamNameList.add("online_ind");
            inParamValueList.add("Y");
            
            // The stats database is recorded with the same host and port as the main database.
            // Only its password differs.
            inParamNameList.add("stat_db_port");
            inParamValueList.add(_dbInstallProps.dbPort);
            inParamNameList.add("stat_db_pass");
            inParamValueList.add(dbStatsPass);
            inParamNameList.add("stat_db_host");
            inParamValueList.add(_dbInstallProps.dbHostName);

            inParamNameList.add("stat_enabled_ind");
            inParamValueList.add("Y");
            
            // The first output value is the new instance's pk1, which becomes bb_instance_pk1 for
            // the host row.
            List<String> results = adminSchema.executeStoredProcedure(
                "bb_instance_cr", inParamNameList, inParamValueList,outParamNameList);     
                        
           
            // bb_instance_host
            String strInstancePk1 = results.get(0);
            // New lists are needed because the host procedure takes a different set of positional
            // parameters.
            inParamNameList = new ArrayList<String>();
            inParamValueList = new ArrayList<String>();
            outParamNameList = new ArrayList<String>(); 
            
            outParamNameList.add("pk1");
            inParamNameList.add("hostname");
            
            String hostName = viHost; 
            // With viHost "lms" and viDomain "corp", the host name is "lms.corp". A null or empty
            // domain leaves it as "lms".
            if (viDomain != null && viDomain.length() != 0)
            {
                hostName = viHost + "." + viDomain;
            }
            inParamValueList.add(hostName);
            inParamNameList.add("description");
            inParamValueList.add("host for bbuid " + longName);
            inParamNameList.add("default_ind");
            // The default flag is passed through unchanged, with no check.
            inParamValueList.add(defaultInd);
            inParamNameList.add("bb_instance_pk1");
            inParamValueList.add(strInstancePk1);
            
            results = adminSchema.executeStoredProcedure(
                "bb_instance_host_cr", inParamNameList, inParamValueList, outParamNameList);    
        }
    }
    
    /**
     * Reads the same bb-config.properties that the install properties came from. It adds
     * runtime.current.date, formatted as yyyy-MM-dd in the JVM's default time zone, so property
     * substitution can use today's date.
     */
    public Properties getConfigProperties() throws IOException
    {
        Properties bbConf = new Properties();
        // The path is built from blackboardHome with forward slashes. A missing file throws
        // FileNotFoundException to the caller.
        InputStream is = new FileInputStream(_dbInstallProps.blackboardHome +
                "/config/bb-config.properties");
        bbConf.load(is);        
        
        is.close();
        // add the current date
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        bbConf.setProperty("runtime.current.date", df.format(new Date()));
        
        return bbConf;
    }
    public abstract boolean schemaExists(String schemaName) throws SQLException, IllegalStateException;
    
    public abstract DbSchema getAdminDbSchema() 
            throws SQLException,
        IllegalAccessException,
        ClassNotFoundException,
        InstantiationException;
    
    public abstract DbSchema getVIDbSchema(String bbuid, String dbPassword) 
            throws SQLException,
        IllegalAccessException,
        ClassNotFoundException,
        InstantiationException;    
    public abstract DbSchema getVIStatsDbSchema(String bbuid, String dbStatsPass) 
            throws SQLException,
        IllegalAccessException,
        ClassNotFoundException,
        InstantiationException; 
    public abstract DbSchema getCMSAdminDbSchema() 
            throws SQLException,
        IllegalAccessException,
        ClassNotFoundException,
        InstantiationException;   
    public abstract DbSchema getCMSDbSchema(String bbuid, String dbPassword) 
            throws SQLException,
        IllegalAccessException,
        ClassNotFoundException,
        InstantiationException;   

    /**
     * Adds one row to the admin database through system_history_cr. The returned pk1 is requested
     * but discarded.
     */
    public void updateSystemHistory(String type, String description, String version)
	   throws Exception
    {
        DbSchema dbSchema = getAdminDbSchema();
    		List<String> inParams = new ArrayList<String>();
    		List<String> inValues = new ArrayList<String>();
    		List<String> outParams = new ArrayList<String>();
    
    		inParams.add("install_type");
    		inValues.add(type);
    		inParams.add("install_description");
    		inValues.add(description);
    		inParams.add("install_version");
    		inValues.add(version);
    		outParams.add("pk1");
    
    		dbSchema.executeStoredProcedure("system_history_cr", inParams, inValues,
		      outParams);
    }
    
    /**
     * Logs to stdout as well as the two log files.
     */
    public Logger getLogger(String logName) throws FileNotFoundException
    {
        return getLogger(logName, true);
    }
    
    /**
     * Creates logs/install under blackboardHome if needed and throws FileNotFoundException if that
     * fails. Messages go to an error file at LOG_WARNING and an info file at LOG_INFO, both named
     * after logName. They also go to stdout at LOG_INFO when logStdout is set.
     */
    public Logger getLogger(String logName, boolean logStdout) throws FileNotFoundException
    {
        File bbDir = new File(_dbInstallProps.blackboardHome);
        File logDir = new File(bbDir, "logs/install");
        if (!logDir.exists())
        {
            if (!logDir.mkdirs())
            {
                throw new FileNotFoundException(
                        Strings.formatString(
                             "installer.unable.to.create.directory", 
                               logDir.toString()));
            }
        }
        
        // For logName "bb5" the files are db-install-errors-log-bb5.txt and
        // db-install-info-log-bb5.txt in logs/install.
        File errorFile = new File(logDir, "db-install-errors-log-" + logName +".txt");
        Logger errorLogger = new TimestampLogger(new FileLogger(errorFile));
        
        File infoFile = new File(logDir, "db-install-info-log-" + logName + ".txt");        
        Logger infoLogger = new TimestampLogger(new FileLogger(infoFile));
        
        errorLogger.setLoglevel(Logger.LOG_WARNING);
        infoLogger.setLoglevel(Logger.LOG_INFO);
        
        // The returned logger wraps the error logger and has the info logger, and optionally the
        // stdout logger, added to it. Each keeps its own level.
        EchoLogger rootLogger = new EchoLogger(errorLogger);
        rootLogger.addLogger(infoLogger);
        
        if (logStdout)
        {
            Logger stdOutLogger = new TimestampLogger(new StreamLogger(System.out));                        
            stdOutLogger.setLoglevel(Logger.LOG_INFO);
            rootLogger.addLogger(stdOutLogger);
        }

        return rootLogger;         
    }
    
    /**
     * Runs the file as the same schema it is written for.
     */
    protected void executeSqlFromFile(DbSchema schema, String path) throws IOException, SQLException
    {
    		executeSqlFromFile(schema, schema, path);
    }
    
    /**
     * runAsSchema executes the SQL. runForSchema supplies the schema name, host and instance used
     * for token values and for naming the log.
     */
    protected void executeSqlFromFile(DbSchema runAsSchema, DbSchema runForSchema, String path) throws IOException, SQLException
    {
        String schemaName = runForSchema.getSchemaName();
        
        // Calling this to make sure logger is initialized before entering the
        // DDL action for this schema        
        Logger logger = getLogger(schemaName);

        // No separator is added, so path must start with one: "/db/a.sql" resolves to
        // blackboardHome + "/db/a.sql".
        File sqlFile = new File(_dbInstallProps.blackboardHome + path);
        
        boolean isSQL2005 = false;
        // The SQL Server 2005 flag is checked only when running as an MSSqlMasterSchema. Any other
        // schema yields 0 for the token.
        if (runAsSchema instanceof MSSqlMasterSchema)
        {
            MSSqlMasterSchema sqlSchema = (MSSqlMasterSchema)runAsSchema;               
            isSQL2005 = sqlSchema.isSQLServer2005();
        }
        
        String sql = MiscUtil.readStringFromFile(sqlFile);
        // Tokens are replaced only in files ending in ".sql.template". Plain ".sql" files run
        // exactly as read.
        if (path.endsWith(".sql.template"))
        {
	        // Replace all template tokens in the SQL file
            String hostname = runForSchema.getHostName();
            // Only the short host name is kept for the server token: "db1.corp.local" becomes
            // "db1", while the fqdn token below keeps the full name.
            if (-1 != hostname.indexOf('.'))
            {
                hostname = hostname.substring(0, hostname.indexOf('.'));
            }
            String instance = runForSchema.getInstanceName();
            String serverInstance = hostname;
            if (!StringUtil.isEmpty(instance))
            {
                // The Java literal is two backslashes, which replaceAll reads as one escaped
                // backslash. Host "db1" with instance "BB" therefore puts db1\BB into the SQL.
                serverInstance += "\\\\" + instance;
            }
            // Every token is closed by "@@", so "@@runtime.db.server@@" cannot match inside the
            // fqdn or server_instance tokens, whatever the order of replacement.
            sql = sql.replaceAll("@@runtime.db.instance@@", instance);
            sql = sql.replaceAll("@@runtime.db.is_sql_2005@@", Integer.valueOf(isSQL2005 ? 1 : 0)
                .toString());
            // The name token is the target schema's name, even when the SQL runs as a different
            // schema.
            sql = sql.replaceAll("@@runtime.db.name@@", schemaName);
            sql = sql.replaceAll("@@runtime.db.server@@", hostname);
            sql = sql.replaceAll("@@runtime.db.server.fqdn@@", runForSchema.getHostName());
            sql = sql.replaceAll("@@runtime.db.server_instance@@", serverInstance);
        }
        
        // The whole file, after replacement, goes to the database in a single executeSQL call.
        logger.info("Running \"" + sqlFile.getName() + "\" for \"" + schemaName + "\" schema...");
        runAsSchema.executeSQL(sql);   
    }
}
