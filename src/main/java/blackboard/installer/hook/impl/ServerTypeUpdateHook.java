/*
 * After installation, rewrites the BBRL.server_type entry in each instance's system_registry
 * table. runHook takes the server type from the installer property, or asks SetterManager to
 * determine it when the property is absent, converts it with ServerType.fromString, and
 * updateServerType deletes any existing row through system_registry_rm before inserting a new one
 * through system_registry_cr. Exceptions are logged rather than thrown, so this hook does not fail
 * the installation.
 */
package blackboard.installer.hook.impl;

import blackboard.db.schema.DbSchema;
import blackboard.installer.Installer;
import blackboard.installer.Strings;
import blackboard.installer.config.dropdown.ServerType;
import blackboard.installer.db.schema.MiscUtil;
import blackboard.installer.hook.PostInstallationHook;
import blackboard.installer.setter.SetterManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ServerTypeUpdateHook extends PostInstallationHook
{

  /**
   * Finds the key of the existing row; PARAMS_SELECT supplies its single bound value.
   */
  private static final String SELECT_SQL = "select pk1 from system_registry where registry_key = ?";

  private static final List<String> PARAMS_SELECT =
      Arrays.asList(new String[] { "BBRL.server_type" });

  /**
   * These name lists pair by position with the value lists built in updateServerType; the remove
   * procedure takes one input and returns nothing, the create procedure returns pk1.
   */
  private static final List<String> PARAMS_IN_CREATE =
      Arrays.asList(new String[] { "registry_key", "registry_value" });

  private static final List<String> PARAMS_IN_REMOVE =
      Arrays.asList(new String[] { "p1" });

  private static final List<String> PARAMS_OUT_CREATE =
      Arrays.asList(new String[] { "pk1" });

  private static final List<String> PARAMS_OUT_REMOVE =
      Collections.emptyList();

  /*
   * (non-javadoc)
   *
   * @see blackboard.installer.hook.InstallerHook#getLocalizedHookName()
   */
  public String getLocalizedHookName()
  {
    return Strings.getString("installer.hook.update.server.type");
  }

  /*
   * (non-javadoc)
   *
   * @see blackboard.installer.hook.InstallerHook#runHook(blackboard.installer.Installer)
   */
  public void runHook(Installer installer)
  {
    try
    {
      String value;
      value = Installer.getProperty("bbconfig.server.type");

      if (null == value)
      {
        value = SetterManager.manager().determineProperty("bbconfig.server.type");
      }

      ServerType type = ServerType.fromString(value);
      updateServerType(type);
    }
    catch (Exception e)
    {
      // ignorable, but log the error so the issue could be addressed, if reported
      Installer.logger().error(e);
    }
  }

  private void updateServerType(ServerType type) throws Exception
  {
    String pk1;

    for (Map.Entry<String, String> entry : MiscUtil.getBBInstances().entrySet())
    {
      DbSchema schema = MiscUtil.getVIDbSchema(entry.getKey(), entry.getValue());
      pk1 = schema.executeSingleValueQuery(SELECT_SQL, PARAMS_SELECT);
      // With no existing row the delete is skipped, and the create runs either way.
      if (null != pk1)
      {
        List<String> removeValues = Arrays.asList(new String[] { pk1 });
        schema.executeStoredProcedure("system_registry_rm", PARAMS_IN_REMOVE, removeValues, PARAMS_OUT_REMOVE);
      }

      // The stored value is the type's mobile id, not the property string it was parsed from.
      List<String> createValues = Arrays.asList(new String[] { "BBRL.server_type", type.getMobileId() });
      schema.executeStoredProcedure("system_registry_cr", PARAMS_IN_CREATE, createValues, PARAMS_OUT_CREATE);
    }
  }
}
