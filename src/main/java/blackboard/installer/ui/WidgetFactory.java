/*
 * Maps an installer property name to the Swing component that suits it, using three fixed name
 * sets and two named dropdown properties. Directory and file properties get a Browse button.
 * Password properties get a 40-column password field. The bbconfig.inst.type and
 * bbconfig.server.type properties get a combo box, and every other property gets null. The text
 * pages also call getWidget, to learn whether a property is a combo box and to read its choices.
 */
package blackboard.installer.ui;

import blackboard.installer.BbConfig;
import blackboard.installer.Strings;
import blackboard.installer.config.dropdown.ServerType;

import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPasswordField;

/**
 * Creates some common swing components, such as the Browse button used for filesystem paths.
 */
public class WidgetFactory
{
  /**
   * Properties listed here get a Browse button. They are also the only ones isDirectoryBrowser
   * reports true for, which lets a caller tell directory pickers from the file picker.
   */
  private static HashSet<String> _dirProperties = new HashSet<String>(Arrays.asList(new String[]{"bbconfig.basedir", 
                                                                                                 "bbconfig.base.shared.dir",
                                                                                                 "bbconfig.database.bbadmin.db.datadir", 
                                                                                                 "bbconfig.database.bbadmin.db.mssql.logdir.win", 
                                                                                                 "bbconfig.database.bbadmin.db.oracle.indexdir",
                                                                                                 "bbconfig.java.home",
                                                                                                 "bbconfig.cs.external.data.courses",
                                                                                                 "bbconfig.cs.external.data.inst",
                                                                                                 "bbconfig.cs.external.data.library",
                                                                                                 "bbconfig.cs.external.data.orgs",
                                                                                                 "bbconfig.cs.external.data.users"}));
  /**
   * File paths share the Browse button with directories, but isDirectoryBrowser returns false for
   * them.
   */
  private static HashSet<String> _fileProperties = new HashSet<String>(Arrays.asList(new String[]{"antargs.licensefile.path"}));
  /**
   * Membership in this set is the only way getWidget returns a password field. A password property
   * missing from it gets null.
   */
  private static HashSet<String> _passwordProperties = new HashSet<String>(Arrays.asList(new String[]{"bbconfig.cs.db.cms-user.pass", 
                                                                                                     "bbconfig.cs.db.systemuser.pass",
                                                                                                     "bbconfig.database.bbadmin.db.password", 
                                                                                                     "bbconfig.database.bbadmin.machine.systemuserpassword", 
                                                                                                     "antargs.default.users.administrator.password", 
                                                                                                     "antargs.default.users.integration.password", 
                                                                                                     "antargs.default.users.rootadmin.password", 
                                                                                                     "antargs.default.vi.report.user.password"}));
  
  /**
   * Each call builds a new component, so pages never share a widget instance. The checks run in
   * order: file and directory, then password, then dropdowns. A name in more than one set gets the
   * first match.
   */
  public static JComponent getWidget(String property)
  {
    // Return a widget which is only useful in certain contexts
    // (which is what this method is all about).
    if(_fileProperties.contains(property) ||
       _dirProperties.contains(property))
      return new JButton(Strings.getString("installer.browse"));
    else if(_passwordProperties.contains(property))
      return new JPasswordField(40);
    else
    {
      // The combo box items come from BbConfig._instTypes and ServerType.getDropdownStrings() in
      // their given order. The text input page numbers them from 1 in that order.
      if(property.equals("bbconfig.inst.type"))
        return new JComboBox(BbConfig._instTypes);
      else if(property.equals("bbconfig.server.type"))
        return new JComboBox(ServerType.getDropdownStrings());
    }
      
    // With null, the text input page reads the answer as free text rather than as a numbered
    // choice.
    return null;
  }
  
  public static boolean isDirectoryBrowser(String property)
  {
    return _dirProperties.contains(property);
  }
}
