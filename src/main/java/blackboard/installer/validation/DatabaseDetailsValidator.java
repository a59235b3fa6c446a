/*
 * Checks, before schema conversion, whether the admin database and each instance's main and stats
 * databases can be converted. All findings go to one logger. runDatabaseValidation builds that
 * logger and the payload archive entry. canDoConversionForAllDatabases then checks the admin
 * schema and loops over the rows of bb_instance, running one conversion reporter per schema. The
 * two hooks inherited from Validator do no checking: the property list is empty and validate
 * accepts any setting.
 */
package blackboard.installer.validation;

import blackboard.db.schema.DbSchema;
import blackboard.installer.Archiver;
import blackboard.installer.Installer;
import blackboard.installer.db.schema.DbInstallProperties;
import blackboard.installer.db.schema.DbInstaller;
import blackboard.installer.db.schema.DbSchemaConversionReporter;
import blackboard.installer.file.FileEntry;
import blackboard.installer.file.ZipFileEntry;
import blackboard.installer.logging.EchoLogger;
import blackboard.installer.logging.FileLoggerNIO;
import blackboard.installer.logging.Logger;
import blackboard.installer.logging.StreamLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Perform space validations for conversion of all schemas.
 */
public class DatabaseDetailsValidator
    extends Validator
{
    /**
     * Name of the update report log file.
     */
    public static final String UPDATEREPORT_LOGFILE = "update-report.log";

    /**
     * Nothing in this class adds to this list, so no settings are routed here for per-setting
     * checks.
     */
    private static final List<String> _properties = new Vector<String>();

    /**
     * {@inheritDoc}
     */
    public List<String> properties()
    {
        return _properties;
    }

    /**
     * {@inheritDoc}
     */
    public boolean validate(String setting)
    {
        // Accepts every setting; the database check runs through runDatabaseValidation or
        // canDoConversionForAllDatabases instead.
        return true;
    }

    /**
     * Runs the entire validation check for database
     * @return true or false
     * @throws Exception
     */
    public boolean runDatabaseValidation() throws Exception
    {
        Archiver archiver = Archiver.getArchiver();
        // Schema directories are looked up below this "payload" entry of the installer archive.
        FileEntry entry = new ZipFileEntry(archiver, "payload");
        Logger logger = null;
        try {
            // Report lines are written to update-report.log and echoed to standard output through
            // the EchoLogger.
            FileLoggerNIO fileLogger = new FileLoggerNIO(UPDATEREPORT_LOGFILE);
            logger = new EchoLogger(fileLogger);
            ((EchoLogger)logger).addLogger(new StreamLogger(System.out));
        } catch (Exception e) {
            // If the file logger or echo setup throws, reporting falls back to standard output
            // alone and the check still runs.
            logger = new StreamLogger(System.out);
        }
        return canDoConversionForAllDatabases(entry, logger);
    }
    
    /**
     * Checks if it is possible to do conversion of all schemas.
     * @param fileEntry
     * @param log
     * @return true, if it can convert all schema else false.
     * @throws Exception
     */
    public boolean canDoConversionForAllDatabases(FileEntry fileEntry, Logger log) throws Exception
    {
        boolean canDo = false;
        DbInstaller dbi = DbInstaller.getInstance(new DbInstallProperties(Installer.getReadOnlyProperties()));
        DbSchema adminSchema = dbi.getAdminDbSchema();
        Properties bbConfigProperties = dbi.getConfigProperties();
        // Admin conversion scripts come from the admin directory of the payload; the vi and stats
        // directories are loaded inside the row loop.
        List<FileEntry> schemaDirs = dbi.getSchemaDirs("/system/database/admin/", fileEntry);
        DbSchemaConversionReporter adminReporter = new DbSchemaConversionReporter(schemaDirs, adminSchema, bbConfigProperties);
        adminReporter.setLogger(log);
        // The admin result starts the running total, and each per-instance result is ANDed into
        // it.
        canDo = adminReporter.canConvert();

        // Each row supplies an instance id and the passwords for that instance's main schema and
        // stats schema.
        String sql = "select bbuid, db_pass, stat_db_pass from bb_instance";
        Connection con = adminSchema.getConnection();
        PreparedStatement stmt = null;
        ResultSet rst = null;
        try {
            stmt = con.prepareStatement(sql);
            rst = stmt.executeQuery();
            while(rst.next())
            {
                String bbuid = rst.getString("bbuid");
                String dbPass = rst.getString("db_pass");
                String dbStatsPass = rst.getString("stat_db_pass");

                DbSchema viSchema = dbi.getVIDbSchema(bbuid, dbPass);
                schemaDirs = dbi.getSchemaDirs("/system/database/vi/", fileEntry);
                DbSchemaConversionReporter viReporter = new DbSchemaConversionReporter(schemaDirs, viSchema, bbConfigProperties);
                viReporter.setLogger(log);
                // canConvert is evaluated before canDo, so every reporter still runs and logs its
                // findings after an earlier schema has failed; with canDo first, short-circuiting
                // would skip it.
                canDo = viReporter.canConvert() && canDo;

                // The stats schema name is the instance id plus "_stats", e.g. "bb5" gives
                // "bb5_stats", opened with the row's separate stats password.
                DbSchema viStatsSchema = dbi.getVIDbSchema(bbuid + "_stats", dbStatsPass);
                schemaDirs = dbi.getSchemaDirs("/system/database/stats/", fileEntry);
                DbSchemaConversionReporter statsReporter = new DbSchemaConversionReporter(schemaDirs, viStatsSchema, bbConfigProperties);
                statsReporter.setLogger(log);
                canDo = statsReporter.canConvert() && canDo
                ;

                // Once any check fails, canDo stays false, so this message is logged for the
                // failing row and again for each later row.
                if (!canDo) {
                    log.error("CONFIGURATION INCORRECT OR NOT ENOUGH SPACE TO COMPLETE CONVERSION, PLEASE REVIEW LOG FOR DETAILS.");
                }
            }
        } finally {
            // The result set and statement are closed even when the query or a reporter throws.
            if (null != rst) {
                rst.close();
            }
            if (null != stmt) {
                stmt.close();
            }
        }
        // With no bb_instance rows, the result is the admin check alone.
        return canDo;
    }


}
