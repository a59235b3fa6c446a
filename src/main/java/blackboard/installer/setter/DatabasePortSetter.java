/*
 * Supplies a default database port for the one key it lists: "1433" when the installer runs on
 * Windows and "1521" otherwise. Any other key is logged as a warning and gets null, so nothing is
 * set for it.
 */
package blackboard.installer.setter;

import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.Strings;

import java.util.Arrays;
import java.util.List;

/**
 * This class is used to set database port number. 
 */
public class DatabasePortSetter implements Setter {
   /**
    * The only key this setter answers; set rejects every other key.
    */
   private static final List<String> _properties = Arrays.asList(new String[] {
      "bbconfig.database.bbadmin.machine.portnumber",          
   } );
   
   public DatabasePortSetter() {}
   
   public List<String> properties() {
      return _properties;
   }
   
   public String set(String setting) {
      if (!setting.equals("bbconfig.database.bbadmin.machine.portnumber")) {
         Installer.logger().warning(
            Strings.formatString(
               "installer.uninstantiated.key",
               setting
            )
         );

         return null;
      }

      if (Properties.osIsWindows()) {
         return "1433";
      }
      
      return "1521";
   }
}
