/*
 * After installation on Windows, sets each database option in
 * MSSqlSettingsValidator.DESIRED_SETTINGS to its desired ON or OFF value for every instance
 * returned by MiscUtil.getBBInstances. runHook walks instances and then settings, and
 * modifySetting builds and executes one ALTER DATABASE statement per pair. Any exception is
 * wrapped in a HookException, which fails the installer.
 */
package blackboard.installer.hook.impl;

import blackboard.db.schema.DbSchema;
import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.Strings;
import blackboard.installer.db.schema.MiscUtil;
import blackboard.installer.hook.HookException;
import blackboard.installer.hook.PostInstallationHook;
import blackboard.installer.validation.MSSqlSettingsValidator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class MSSqlSettingsHookImpl extends PostInstallationHook
{

  /*
   * (non-javadoc)
   *
   * @see blackboard.installer.hook.InstallerHook#getLocalizedHookName()
   */
  public String getLocalizedHookName()
  {
    return Strings.getString("installer.hook.mssql.settings");
  }

  /*
   * (non-javadoc)
   *
   * @see blackboard.installer.hook.InstallerHook#runHook(blackboard.installer.Installer)
   */
  public void runHook(Installer installer) throws HookException
  {
    Map<String, String> bbInstances = null;

    if (!Properties.osIsWindows())
    {
      // the settings apply only to SQL Server, so simply return if the OS is anything but Windows
      return;
    }

    try
    {
      // Keys are database names; each value is passed with its key to getVIDbSchema to build the
      // schema to alter.
      bbInstances = MiscUtil.getBBInstances();

      for (String dbName : bbInstances.keySet())
      {
        DbSchema schema = MiscUtil.getVIDbSchema(dbName, bbInstances.get(dbName));
        for (String setting : MSSqlSettingsValidator.DESIRED_SETTINGS.keySet())
        {
          modifySetting(schema, setting);
        }
      }
    }
    catch (Exception e)
    {
      throw new HookException(e);
    }
  }

  private void modifySetting(DbSchema schema, String setting) throws SQLException
  {
    PreparedStatement stmt = null;
    Connection con = null;
    ResultSet rst = null;

    try
    {
      con = schema.getConnection();

      Integer desiredValue = MSSqlSettingsValidator.DESIRED_SETTINGS.get(setting);

      // Example: a desired value of 0 for a setting S on schema db gives "ALTER DATABASE db SET S
      // OFF"; any other value gives ON.
      String sql = "ALTER DATABASE " + schema.getSchemaName()
          + " SET " + setting + " " + getOnOff(desiredValue);

      stmt = con.prepareStatement(sql);
      stmt.execute();
    }
    finally
    {
      // Errors while closing are only logged, so they do not replace an exception thrown by the
      // ALTER statement.
      try
      {
        if (null != rst)
        {
          rst.close();
        }
        if (null != stmt)
        {
          stmt.close();
        }
      }
      catch (SQLException se)
      {
        Installer.logger().error(se);
      }
    }
  }

  private String getOnOff(Integer i)
  {
    // Zero maps to OFF and every other value to ON; a null value would throw a
    // NullPointerException here.
    return (0 == i.intValue() ? "OFF" : "ON");
  }
}
