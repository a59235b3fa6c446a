package blackboard.installer;

import blackboard.installer.setter.HostnameSetter;
import blackboard.installer.setter.SetterManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeSet;
import java.util.Vector;

public class Properties extends java.util.Properties {

    public static final String LICENSE_LOCATION = "/config/license/blackboard-license.xml";

    protected java.util.Properties _userInput = null;

    /**
     * getNoOverrideProperties returns this same list, so changes made by callers are seen
     * everywhere.
     */
    protected static LinkedList<String> _noOverrideProperties = new LinkedList<String>(Arrays.asList(
        "bbconfig.cs.db.cms-user.pass",
        "bbconfig.database.bbadmin.db.password",
        "bbconfig.database.bbadmin.machine.systemuserpassword",
        "antargs.default.vi.db.password",
        "antargs.default.vi.stats.db.password",
        "antargs.default.users.administrator.password",
        "antargs.default.users.guest.password",
        "antargs.default.users.integration.password",
        "antargs.default.users.rootadmin.password",
        "antargs.default.vi.report.user.password" ));

    private static final long serialVersionUID = 0L;

    public Properties() {
        super();

        _userInput = new java.util.Properties();
    }

    public Properties(String filename) throws IOException {
        // this() creates _userInput before any load. setProperty reads it, so it must exist first.
        this();
        File file = new File(filename);

        // A missing path or a directory is reported as an IOException with a localized message.
        if ((!file.exists()) || file.isDirectory()) {
            throw new IOException(Strings.formatString("installer.file.not.found",
                    filename));
        }

        InputStream in = new BufferedInputStream(new FileInputStream(file));

        this.load(in);

        in.close();
    }

    public List<String> compareProperties(Properties props) {
        Vector<String> differences = new Vector<String>();
        Enumeration<Object> keys;
        String prop;

        // Only keys of props are checked. A key missing here counts as a difference, while keys
        // present only in this object are not reported.
        for (keys = props.keys(); keys.hasMoreElements();) {
            prop = (String) keys.nextElement();
            if (!props.getProperty(prop).equals(this.getProperty(prop))) {
                differences.add(prop);
            }
        }

        return differences;
    }

    /**
     * Collects the names written between @ delimiters. For example, "x@a@y" gives [a]. An empty
     * pair "@@" yields nothing.
     */
    protected static List<String> depends(String value) {
        Vector<String> result = new Vector<String>();

        int i = value.indexOf("@");

        while (-1 != i && i < value.length() - 1) {
            int j = value.indexOf("@", i + 1);

            if (j > i + 1) {
                String name = value.substring(i + 1, j);

                i = value.indexOf("@", j + 1);
                result.add(name);
            } else {
                i++;
            }
        }

        return result;
    }

    public String getIfInstantiated(String key) {
        String property = getProperty(key);

        // A value that is still exactly its own placeholder "@key@" (ignoring surrounding
        // whitespace) counts as not set.
        if (null == property ||
            property.trim().equals("@" + key + "@")) {
            return null;
        }

        return property;
    }

    public boolean isResolved(String property) {
        String value = getProperty(property, "");
        List<String> depends = depends(value);
        // A missing property is read as "", so it counts as resolved.
        return (0 == depends.size()) ? true : false;
    }

    public boolean merge(String filename, boolean user) throws IOException {
        File file = new File(filename);

        if (file.exists() && !file.isDirectory()) {
            FileInputStream in = new FileInputStream(file);

            // A non-user merge loads straight into this object. A user merge records only the
            // values that differ, and marks them as set by the user.
            if (!user) {
                load(in);
                in.close();
                return true;
            } else {
                java.util.Properties props = new java.util.Properties();
                props.load(in);
                in.close();
                String currVal;
                String newVal;

                for (Enumeration<?> keys = props.propertyNames(); keys.hasMoreElements();) {
                    String key = (String) keys.nextElement();
                    currVal = getProperty(key);
                    newVal = props.getProperty(key);

                    // When the key is absent here, currVal is null, so the value is always taken.
                    if (!newVal.equals(currVal)) {
                        setUserSuppliedProperty(key, newVal);
                    }
                }

                return true;
            }
        }

        // Returns false when the file is missing or is a directory.
        return false;
    }

    public void merge(Properties otherProps) {
        for (Enumeration<?> keys = otherProps.propertyNames(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            String value = otherProps.getProperty(key);
            // Goes through setProperty, so keys already in _userInput follow the new value.
            setProperty(key, value);
        }
    }

    public boolean resolve() {
        SetterManager setter = Installer.setter();
        Vector<String> unassigned = new Vector<String>();
        List<String> partial = new Vector<String>();

        for (Enumeration<?> names = propertyNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            String value = getProperty(name);

            if (value.trim().equals("@" + name + "@")) {
                try {
                    value = setter.determineProperty(name);
                } catch (Exception e) {
                    Installer.logger().error(e);
                    value = null;
                }

                if (null != value) {
                    // put bypasses the overridden setProperty, so a value filled in by a setter
                    // never reaches _userInput.
                    put(name, value);
                } else {
                    unassigned.add(name);
                }
            } else {
                int i = value.indexOf("@");

                // This is the same first-pair test that depends() uses.
                if (-1 != i && i < value.length() - 1) {
                    int j = value.indexOf("@", i + 1);

                    if (j > i + 1) {
                        partial.add(name);
                    }
                }
            }
        }

        if (0 != partial.size()) {
            partial = resolve(partial);
        }

        if (0 == unassigned.size() &&
            0 == partial.size()) {
            return true;
        } else {
            // Only leftover references are logged. Names the setter could not fill are not listed.
            for (int i = 0; i < partial.size(); i++) {
                Installer.logger().debug(Strings.formatString("installer.uninstantiated.key",
                                                              partial.get(i),
                                                              get(partial.get(i))));
            }

            return false;
        }
    }

    /**
     * Substitutes each reference whose target exists and holds no references of its own. It
     * recurses while any pass changed something, so chains resolve from the inside out. Returns
     * the names that still hold references.
     */
    protected List<String> resolve(List<String> partial) {

        boolean flux = false;
        String name;
        String value;
        String ref;
        String refValue;
        ListIterator<String> iter = partial.listIterator();

        while (iter.hasNext()) {
            name = iter.next();
            value = getProperty(name);

            List<String> depends = depends(value);

            if (0 == depends.size()) {
                // A name with no references left is dropped, so what is returned lists only the
                // names still unresolved.
                iter.remove();
            }

            for (int j = 0; j < depends.size(); j++) {
                ref = depends.get(j);
                refValue = getProperty(ref);

                if ((null != refValue) && (0 == depends(refValue).size())) {
                    // A lone backslash is not accepted as replaceAll replacement text. It is
                    // inserted as "/" and then every slash in the value is turned into a
                    // backslash, e.g. "a/@sep@b" becomes "a\\b" with two backslashes.
                    if (refValue.equals("\\")) {
                        value = value.replaceAll("@" + ref + "@", "/");
                        value = value.replace('/', '\\');
                    } else {
                        value = value.replace("@" + ref + "@", refValue);
                    }

                    setProperty(name, value);
                    // Any substitution triggers another pass. Recursion stops after a pass that
                    // changes nothing.
                    flux = true;
                }
            }
        }

        if (flux) {
            return resolve(partial);
        }

        return partial;
    }

    public void save(String filename) throws FileNotFoundException,
                                             IOException {
        // Both full hostnames are rebuilt from the appserver machine and domain names before
        // writing, so the saved file is consistent.
        reconcileHostname("bbconfig.appserver.machinename", "bbconfig.appserver.domainname", "bbconfig.appserver.fullhostname");
        reconcileHostname("bbconfig.appserver.machinename", "bbconfig.appserver.domainname", "bbconfig.webserver.fullhostname");

        // The installer's run-time keys (bbinstaller.*) are worked out again on every run; saved,
        // they would make the next run read this run's install type and miss an update.
        java.util.Properties props = (java.util.Properties) clone();
        props.keySet().removeIf(key -> ((String) key).startsWith("bbinstaller."));
        sortAndSave(props, filename);
    }

    public void saveUserInput(String filename) throws FileNotFoundException,
                                                      IOException {
        Installer.logger().info(Strings
                .formatString("installer.saving.user.properties", filename));

        // Only the values the user entered are written, sorted and escaped like the full set.
        sortAndSave(_userInput, filename);
    }
    
    /**
     * The key is marked with the setter manager and recorded both in _userInput and in this
     * object.
     */
    public Object setUserSuppliedProperty(String key, String value) {
        Installer.setter().markAsSetByUser(key);
        _userInput.setProperty(key, value);
        return super.setProperty(key, value);
    }

    /**
     *  This method keeps track of any user-supplied properties that, after the user has set them, may have its value
     *  changed by a setter.
     */
    public Object setProperty(String key, String value) {
        // Only keys the user already supplied are mirrored. New keys are not added to _userInput.
        if (_userInput.containsKey(key)) {
            _userInput.setProperty(key, value);
        }
        
        return super.setProperty(key, value);
    }
    
    public java.util.Properties getUserProperties() {
        return _userInput;
    }
    
    /**
     * For example, "\\srv\share\a" becomes "//srv/share/a" on Windows after the doubled prefix is
     * restored. Elsewhere the slashes stay forward.
     */
    public static String normalizePathname(String pathname) {

      boolean isUNC = isUNC(pathname);

      pathname = pathname.replace('\\', '/');
      // This also collapses the UNC prefix, which is why isUNC is tested beforehand.
      pathname = pathname.replace("//", "/");

      if (isUNC) {
        pathname = "/" + pathname;
      }

      pathname = pathname.replace('/', File.separatorChar);

      return pathname;
    }


    public static boolean isUNC(String pathname) {
      return (pathname.startsWith("\\\\") ||
              pathname.startsWith("//")) ;
    }


    public static String escapePathname(String pathname) {

      boolean isUNC = isUNC(pathname);

      // Only values with no forward slash are rewritten as paths. In anything containing '/', only
      // backslashes are escaped.
      if (-1 == pathname.indexOf('/')) {

        pathname = pathname.replace('\\', '/');

        // collapse doubled slashes
        pathname = pathname.replaceAll("//", "/");

        if (isUNC) {
          pathname = "/" + pathname; // restore the doubled UNC prefix
        }

        // Each slash is doubled and then turned into a backslash, because "\\\\" as a replacement
        // is one literal backslash. So "C:\dir" is written as "C:\\dir", which Properties.load
        // reads back as "C:\dir".
        pathname = pathname.replaceAll("/", "//");

        pathname = pathname.replaceAll("/", "\\\\");
      } else {
        pathname = pathname.replace("\\", "\\\\");
      }

      return pathname;
    }


    public static String OS() {
    	String os = System.getProperty("os.name").toLowerCase();
    	// "sunos" is reported as "solaris". Every other name is just lowercased.
    	if (os.equals("sunos")) {
    		os = "solaris";
    	}
    	return os;
    }


    public static boolean osIsWindows() {
        return (-1 != OS().indexOf("windows"));
    }


    public static String EOL() {
        return System.getProperty("line.separator");
    }


    public static String EXEC_EXT() {

      if (-1 != OS().indexOf("windows")) {
             return ".exe";
      }

      return "";
    }


    public static LinkedList<String> getNoOverrideProperties() {
    	return _noOverrideProperties;
    }


    protected static BufferedOutputStream getOutputStream(String filename)
    	throws FileNotFoundException {

        File file = new File(filename);
        String parent = file.getParent();

        // Missing parent directories are created. A failure is reported as FileNotFoundException,
        // the same as an unopenable file.
        if (null != parent) {
            File pdir = new File(parent);

            if (!pdir.exists()) {
                if (!pdir.mkdirs()) {
                    throw new FileNotFoundException(Strings.formatString(
                            "installer.unable.to.create.directory",
                            pdir.toString()));
                }
            }
        }

        return new BufferedOutputStream(new FileOutputStream(file));
    }


    public static String getFullPath(String filename) {

        try {
            return new File(filename).getCanonicalPath();
        } catch (IOException e) {
            return filename;
        }
    }

    /**
     * Writes a header comment and then one key=value line per key, in sorted order. Only path
     * escaping is applied to values, not the full escaping that Properties.store uses.
     */
    public static void sortAndSave(java.util.Properties props,
                                   String filename)
    	throws FileNotFoundException, IOException
        {

    	BufferedOutputStream out = getOutputStream(filename);
    	PrintWriter writer = new PrintWriter(out);

    	writer.println("#" + EOL() + "# " +
                           Strings.getString("installer.config.file.header") +
                           EOL() + "#");

    	TreeSet keys = new TreeSet(props.keySet());
    	Iterator iter = keys.iterator();

    	while (iter.hasNext()) {

            String key = (String) iter.next();
            String value = props.getProperty(key);
            List<String> depends = depends(value);

            // skip unresolved values unless they are passwords
            if (0 != depends.size() && !BbConfig.isPasswordProperty(key)) {
                continue;
            }

            writer.println(key + "=" + escapePathname(value));
    	}

    	writer.close();
    }

    /**
     * Only BbConfig-listed names with a real value are copied. Names that are missing or still
     * their own placeholder are skipped.
     */
    public java.util.Properties getBbProperties() {

        java.util.Properties props = new java.util.Properties();

        for (String prop:BbConfig.getBbProperties()) {
            String value = getIfInstantiated(prop);

            if (null != value) {
                props.setProperty(prop, value);
            }
        }
        
        return props;
    } 
    
    /**
     * Reconciles the machine name property with the full host name property.<br>
     * <br>
     * e.g.: setting modifies machine.name to hostname and domain.name to 
     * domain.com<br>
     * Therefore, set the full host name property to "hostname.domain.com"<br><br>
     * 
     * In the event that the machine name and full host name properties do not
     * reconcile, the full host name property is reset to the machine name
     * property.<br><br>
     * 
     * Use Cases:<br>
     * <ul>
     * <li> - domain properties is set and machine name does not contains domain
     * (eg. hostname = hostname, domain = domain.com)</li>
     * <li> - domain properties is set and machine name already contains domain 
     * (eg. hostname = hostname.domain.com, domain = domain.com)</li> 
     * <li> - domain properties is not set and machine name contains domain 
     * (eg. hostname = hostname.domain.com, domain = undefined)</li> 
     * <li> - domain properties is not set and machine name does not contain 
     * domain (eg. hostname = hostname, domain = undefined)</li> 
     * <li> - machine properties is not set
     * </ul>
     * @param machineNameProperty - the machine name property to be checked
     * @param domainProperty - the domain property to be checked
     * @param fullNameProperty - the full host name property to be adjusted
     */
    public void reconcileHostname(String machineNameProperty,
                                  String domainProperty,
                                  String fullNameProperty)
    {
        // is the machine name property set?
        String machineName = _userInput.getProperty(machineNameProperty);
        // Only values the user entered are consulted. Values filled in by setters never trigger
        // reconciliation.
        if (machineName == null || (machineName = machineName.trim()).length() == 0)
          return;
        
        // if machine name is an IP, we don't reconcile hostnames
        if (HostnameSetter.isNumeric(machineName)) {
          return;
        }

        // our full hostname (what we compare to) and final hostname (our
        // new property value) will start off the same, it's the machine name
        String fqdn = machineName;

        // is domain name set?
        String domain = _userInput.getProperty(domainProperty);
        if (domain == null || (domain = domain.trim()).length() == 0)
        {
          // no domain, is there a domain name in the machine name?
          if (machineName.indexOf('.') < 0)
          {
            // that's a single hostname only. full name == machine name
            return;
          }
        }
        else if (!machineName.endsWith("." + domain))
        {
          // we have a domain client-side so that's the one we need
          fqdn += "." + domain;
        }

        // fqdn of the machine should equal this new domain
        String fullName = getIfInstantiated(fullNameProperty);
        if (null == fullName || !fullName.equals(fqdn))
        {
          // must be out of sync so adjust accordingly
          Installer.logger().info(Strings.
              formatString("installer.overwriting.property",
                           fullNameProperty,
                           fullName,
                           fqdn));
          // If the full name was entered by the user, setProperty also updates the user copy.
          setProperty(fullNameProperty, fqdn);
        }
    }
}
