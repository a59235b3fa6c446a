/*
 * Reads the server type id from the registry table of an existing installation and returns the
 * name of the ServerType that fromMobileId gives for it. It queries only during an update or app
 * server install whose database password property is set. Otherwise, or when no instance has the
 * key, or on any exception, it returns null.
 */
package blackboard.installer.setter;

import blackboard.db.schema.DbSchema;
import blackboard.installer.Installer;
import blackboard.installer.config.dropdown.ServerType;
import blackboard.installer.db.schema.MiscUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This class sets the value for 'bbconfig.server.type'
 */
public class ServerTypeSetter implements Setter {

  private static final String SELECT_SQL = "select registry_value from system_registry where registry_key = ?";
  
  private static final List<String> PROPERTIES = Arrays.asList(new String[]{"bbconfig.server.type"});
  
  public List<String> properties() {
    return PROPERTIES;
  }

  public String set(String property) {
    if (haveAllDatabaseInfo()) {
      try {
        String id = getRegistryKeyValue();
        if (null == id) return null;
        return ServerType.fromMobileId(id).name();
      } catch (Exception e) {
        // Any exception from the query or the id lookup yields null, so no value is set.
        return null;
      }
    }
    
    return null;
  }

  private boolean haveAllDatabaseInfo() {
    // only do this for updates or an app server install if we have the database password
    if (Installer.getInstallType().isUpdate() ||
        Installer.getInstallType().isAppserverInstall()) {
      String passwordProp = "antargs.default.vi.db.password";
      String password = Installer.getProperty(passwordProp);
      // A password equal to "@antargs.default.vi.db.password@" counts as unset, so no query is
      // attempted.
      return (null != password && !password.equals("@" + passwordProp + "@"));
    }
    
    return false;
  }
 
  private String getRegistryKeyValue() throws Exception {
    List<String> selectValues = Arrays.asList(new String[] { "BBRL.server_type" });
    
    // Instances are queried in the map's iteration order, and the first non-null registry value
    // wins.
    for (Map.Entry<String, String> entry : MiscUtil.getBBInstances().entrySet()) {
      // get the schema for this instance
      DbSchema schema = MiscUtil.getVIDbSchema(entry.getKey(), entry.getValue());
      
      String value = schema.executeSingleValueQuery(SELECT_SQL, selectValues);
      if (null != value) {
        return value;
      }
    }
    
    return null;
  }  
}
