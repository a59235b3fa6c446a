/*
 * Loads the database install settings, which the installer base class reads through its fields,
 * from a config properties file or from a Properties object. The directory constructor reads
 * bbDir/config/bb-config.properties and passes the loaded properties to initialize(Properties). If
 * that file is absent, is a directory or cannot be read, initialize(Properties) is never called,
 * so every field keeps its default of null or false. The Properties path reads the shared keys and
 * then a set of either Oracle or ".win" keys, chosen by the database type property.
 */
package blackboard.installer.db.schema;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class DbInstallProperties 
{
    protected String blackboardHome;
    protected String dbHostName;
    protected String dbInstanceName;
    protected String dbPort;
    protected String dbSysPassword;
    protected String dbCmsPassword;
    protected String dataFileDir;
    protected String indexFileDir;
    protected String logFileDir;
    protected String adminDbName;
    protected String adminDbPassword;
    protected boolean isOracle;
    
    public DbInstallProperties(Properties props)
    {
        initialize(props);
    }
    public DbInstallProperties(String bbDir)
    {
        initialize(bbDir);
    }
    public void initialize(String bbDir)
    {
        Properties props = new Properties();
        String filename = bbDir + File.separator + "config" + File.separator + "bb-config.properties";
        File file = new File(filename);
        // A missing file is not an error here: the method returns without touching any field.
        if (file.exists() && !file.isDirectory())
        {
            try (FileInputStream in = new FileInputStream(file))
            {
                props.load(in);
            }
            catch (IOException e)
            {
                // leave the properties uninitialized if the config file can't be read
                return;
            }
            // Reached only after a successful load, so a partly read file is never applied.
            initialize(props);
        }
    }
    public void initialize(Properties props)
    {
        adminDbPassword = props.getProperty("bbconfig.database.bbadmin.db.password");
        adminDbName = props.getProperty("bbconfig.database.bbadmin.db.name");
        // The comparison is exact and case-sensitive, so "Oracle", a missing key or any other
        // value all fall through to the ".win" keys below.
        isOracle = "oracle".equals(props.getProperty("bbconfig.database.type"));
        if (isOracle)
        {
          blackboardHome = props.getProperty("bbconfig.basedir");
          dataFileDir = props.getProperty("bbconfig.database.bbadmin.db.datadir");
          // Only one of indexFileDir and logFileDir is set per call. The other keeps whatever an
          // earlier call left in it, or null.
          indexFileDir = props.getProperty("bbconfig.database.bbadmin.db.oracle.indexdir");
        }
        else
        {
            blackboardHome = props.getProperty("bbconfig.basedir.win");
            dataFileDir = props.getProperty("bbconfig.database.bbadmin.db.datadir.win");
            logFileDir = props.getProperty("bbconfig.database.bbadmin.db.mssql.logdir.win");
        }
        dbHostName = props.getProperty("bbconfig.database.bbadmin.machine.fullhostname");
        dbInstanceName = props.getProperty("bbconfig.database.bbadmin.machine.instancename");
        dbPort = props.getProperty("bbconfig.database.bbadmin.machine.portnumber");
        dbSysPassword = props.getProperty("bbconfig.database.bbadmin.machine.systemuserpassword");
        dbCmsPassword = props.getProperty("bbconfig.cs.db.cms-user.pass");
    }
}
