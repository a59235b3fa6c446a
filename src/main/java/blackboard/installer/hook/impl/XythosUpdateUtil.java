/*
 * Runs a named set of custom SQL for every file system listed in XY_FILE_SYSTEMS, using the cms
 * admin schema. executeUpdates does nothing when the cms schema is absent; otherwise it reads each
 * display name, stores it in the shared properties as runtime.cms.schema, and runs a fresh
 * DbSchemaUpdater over system/database/cms under destdir. The pre- and post-update hooks call it
 * with their UpdateType.
 */
package blackboard.installer.hook.impl;

import blackboard.db.DbUtil;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.impl.AbstractDbSchema;
import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.db.schema.DbInstallProperties;
import blackboard.installer.db.schema.DbInstaller;
import blackboard.installer.db.schema.DbSchemaUpdater;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class XythosUpdateUtil
{

  /**
   * toString returns the custom SQL name handed to executeCustomSql, so changing a constant's
   * string changes which SQL runs.
   */
  protected enum UpdateType
  {
    PreUpdate("pre_update_sql"), PostUpdate("post_update_sql");

    private String _name;

    UpdateType(String name)
    {
      _name = name;
    }

    public String toString()
    {
      return _name;
    }
  }

  protected static void executeUpdates(UpdateType updateType) throws Exception
  {
    Properties props = Installer.getReadOnlyProperties();
    DbInstaller dbInstaller = DbInstaller.getInstance(new DbInstallProperties(props));

    if (!dbInstaller.schemaExists("cms"))
    {
      return;
    }

    File schemaDir = new File(Installer.destdir()
        + "/system/database/cms");

    DbSchema cmsAdminSchema = dbInstaller.getCMSAdminDbSchema();

    // SQL logging is turned off only when the schema is an AbstractDbSchema; other schema types
    // keep their setting.
    if (cmsAdminSchema instanceof AbstractDbSchema)
    {
      ((AbstractDbSchema)cmsAdminSchema).enableSqlLogging(false);
    }

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rst = null;

    try
    {
      con = cmsAdminSchema.getConnection();
      stmt = con.prepareStatement("select DISPLAY_NAME from XY_FILE_SYSTEMS");
      rst = stmt.executeQuery();
      while (rst.next())
      {
        String name = rst.getString(1);
        Installer.logger().debug("Running " + updateType + " for " + name);

        // On Windows the name gets a trailing dot, so FS1 becomes "FS1.", before it is written
        // under the same key that each new updater reads from props.
        if (Properties.osIsWindows())
        {
          props.put("runtime.cms.schema", name + ".");
        }
        else
        {
          props.put("runtime.cms.schema", name);
        }
        DbSchemaUpdater dbUpdater = new DbSchemaUpdater(schemaDir,
            cmsAdminSchema, props, null);
        dbUpdater.setLogger(dbInstaller.getLogger("cms", false));

        dbUpdater.executeCustomSql(updateType.toString());
      }
    }
    finally
    {
      DbUtil.closeResultSet(rst);
      DbUtil.closeStatement(stmt);
      DbUtil.closeConnection(con);
    }
  }
}
