/*
 * Prints a one-line summary of what the installer is about to do and waits for Enter. The header
 * depends on the installation type property. The license, reconfigure and update types get the
 * update header, or a no-changes header when the current properties match the existing config
 * file. The uninstall, report and appserver types get their own headers. A full install or an
 * unset type keeps the clean-install header. Any other type is logged as a warning and also keeps
 * that header.
 */
package blackboard.installer.ui;

import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.Strings;
import blackboard.installer.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A UIPage that lists what the installer will do when it actually goes to install files.
 * In the text UI these is just a line of text saying we're ready to install/update/uninstall.
 */
public class TextSummaryPage extends TextPage
{
  public TextSummaryPage(String page)
  {
    super(page);
  }
  
  public int display()
  {
    super.display();
    
    String header = Strings.getString("installer.install.clean.install");
    String installType = Installer.getIfInstantiated("bbinstaller.installation.type");
    if(null != installType)
    {
      if(installType.equals("installer.installoption.license") || 
         installType.equals("installer.installoption.reconfigure")|| 
         installType.equals("installer.installoption.update.appserver")|| 
         installType.equals("installer.installoption.update.convert"))
      {
        header = Strings.getString("installer.install.update");
        
        // Compare the current properties against the existing bb-config file
        String filename = Installer.getProperty("bbconfig.basedir");
        // The file path is <bbconfig.basedir>/config/bb-config.properties, built with the
        // platform's separator.
        filename += File.separator + "config" + File.separator + "bb-config.properties";
        try
        {
          Properties bbconfig = new Properties(filename);
          List<String> differences = Installer.compareProperties(bbconfig);
          // An empty difference list means nothing would change, so the header switches to the
          // no-changes text. A non-empty list keeps the update header.
          if(0 == differences.size())
            header = Strings.getString("installer.install.nochanges");
        }
        catch(IOException e)
        {
          // If the file cannot be read, the error and a warning are logged and the update header
          // stays.
          Installer.logger().error(e);
          Installer.logger().warning(Strings.getString("installer.error.getting.bbconfig"));
        }
      }
      else if(installType.equals("installer.installoption.uninstall") || 
              installType.equals("installer.installoption.uninstall.app"))
        header = Strings.getString("installer.install.uninstall");
      else if(installType.equals("installer.installoption.report"))
        header = Strings.getString("installer.install.report");
      else if(installType.equals("installer.installoption.appserver"))
        header = Strings.getString("installer.install.install.appserver");
      else if(!installType.equals("installer.installoption.full.install"))
        Installer.logger().warning(Strings.formatString("installer.unknown.installation.type", installType));
    }

    for(int i = 0; i < 10; i++)
      System.out.println();
    System.out.println(header);
    System.out.println();
    System.out.print(Strings.getString("installer.textflow.continue"));
    SystemUtil.readInput();
    
    return Workflow.WORKFLOW_NEXT;
  }
}
