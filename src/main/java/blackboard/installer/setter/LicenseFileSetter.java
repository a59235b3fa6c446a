/*
 * Finds the license file path by checking two locations in order and returning the first that
 * exists: config/license/blackboard-license.xml under basedir, then bb-license.xml in the
 * archiver's base directory. Null means neither file exists, and any other key also gets null.
 */
package blackboard.installer.setter;

import blackboard.installer.Installer;
import blackboard.installer.Strings;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class LicenseFileSetter implements Setter {
  
  private static final List<String> _properties = Arrays.asList(new String[] { 
    "antargs.licensefile.path" } );

  public List<String> properties() { return _properties; }

  public String set(String setting) {
    if (!setting.equals("antargs.licensefile.path")) {
      Installer.logger().warning(
        Strings.formatString(
          "installer.uninstantiated.key",
          setting
        )
      );
      return null;
    }

    String license = Installer.getProperty("bbconfig.basedir")
                   + "/config/license/blackboard-license.xml";
    File licensefile = new File(license);
    if (licensefile.exists()) {
      return license;
    }
    
    // This path uses the platform separator, unlike the basedir path above.
    license = Installer.archiver().basedir() + File.separator + "bb-license.xml";
    licensefile = new File(license);
    if (licensefile.exists()) {
        return license;
      }
 
    return null;
  }
}
