/*
 * Sets the JK connector pool size. Off Windows the result is "1"; on Windows it is the
 * already-instantiated app server maxthreads value, falling back to "100" with a warning when that
 * value is unset.
 */
package blackboard.installer.setter;

import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.Strings;

import java.util.Arrays;
import java.util.List;

/**
 * This class is used to set Tomcat JK Connector values 
 */
public class JKConnectorSetter implements Setter {
   private static final List<String> _properties = Arrays.asList(new String[] {
      "bbconfig.jk_connector.pool_size"
   } );

   public JKConnectorSetter() {}

   public List<String> properties() {
      return _properties;
   }

   public String set(String setting) {
  	    
  	// Any other key is logged and gets null.
  	if (!setting.equals("bbconfig.jk_connector.pool_size")) {
   	    Installer.logger().warning(
   	        Strings.formatString(
   	            	"installer.uninstantiated.key",
   	            	setting
   	        )
   	    );
  	    
   	    return null;
   	}

	String result = "1";
  	   
   	if (Properties.osIsWindows()) {
		// maxthreads is only read here and never determined, so it must be set earlier for it to
		// be used.
		result = Installer.getIfInstantiated("bbconfig.appserver.maxthreads");
		if (null == result) {
			Installer.logger().warning(
				Strings.formatString(
					"installer.uninstantiated.key", 
					"bbconfig.appserver.maxthreads"
				)
			);
			// default pool size when maxthreads is not known
			result = "100";
		}
   	}
   	return result;
   }
}
