/*
 * Picks the default database type from the operating system for the single key it lists: "mssql"
 * on Windows and "oracle" everywhere else. Any other key produces a warning and a null result.
 */
package blackboard.installer.setter;

import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.Strings;

import java.util.Arrays;
import java.util.List;

/**
 * This class sets the value of the database type 
 */
public class DatabaseTypeSetter implements Setter {
   
   private static final List<String> _properties = Arrays.asList(new String[] {
      "bbconfig.database.type",          
   } );
   
   public DatabaseTypeSetter() {}
   
   public List<String> properties() {
      return _properties;
   }
   
   public String set(String setting) {
      if (setting.equals("bbconfig.database.type")) {
         // Windows is the only case left at "mssql"; every other OS overrides it just below.
         String db_type = "mssql";
         if (!Properties.osIsWindows()) {
            db_type = "oracle";
         }
         return db_type;
      }
      
      Installer.logger().warning(
         Strings.formatString(
            "installer.uninstantiated.key",
            setting
         )
      );
      
      return null;
   }
}
