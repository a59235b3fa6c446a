/*
 * Prints the license text from the installer archive ten lines at a time, then asks the user to
 * accept or refuse it. The entry is read line by line. After every ten lines the user may type s
 * to skip the rest. Acceptance returns 4097. Refusal, or a read error (which is logged), returns
 * 4099.
 */
package blackboard.installer.ui;

import blackboard.installer.Installer;
import blackboard.installer.Strings;
import blackboard.installer.SystemUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;

/**
 * A UIPage for the Blackboard license.
 * In the text UI this is the entire text of the license and the user must accept it.
 */
public class TextLicensePage extends TextPage
{
  private static final String LICENSE_FILE = "payload/docs/BbLicense.txt";

  public TextLicensePage(String page)
  {
    super(page);
  }
  
  public int display()
  {
    super.display();

    try
    {
      ZipEntry lic = Installer.archiver().findEntry(LICENSE_FILE);
      InputStream in = Installer.archiver().getInputStream(lic);
      BufferedReader buf = new BufferedReader(new InputStreamReader(in));

      int i = 0;
      for(String line = buf.readLine(); null != line; line = buf.readLine())
      {
        System.out.println(line);

        i++;
        if(i >= 10)
        {
        	System.out.println();
        	System.out.print(Strings.getString("installer.textflow.continue.or.skip"));
        	String input = SystemUtil.readInput();
        	if(input.toLowerCase().trim().equals("s"))
        		break;
        	System.out.println();
        	i = 0;
        }
      }
    } catch(IOException e)
    {
      Installer.logger().error(e.getMessage());
      return 4099;
    }
    
    String N = Strings.getString("installer.prompt.no");
    String Y = Strings.getString("installer.prompt.yes");

    System.out.println();
    System.out.println();
    System.out.println();
    System.out.println("    [" + Y + "] " + Strings.getString("installer.license.accept"));
    System.out.println("    [" + N + "] " + Strings.getString("installer.license.refuse"));
    System.out.println();
    String accept = "";
    // The answer is uppercased before it is compared with the localized yes and no strings.
    // Anything that matches neither repeats the prompt.
    while(!Y.equals(accept) && !N.equals(accept))
    {
      System.out.print(Strings.getString("installer.accept.refuse.license"));
      accept = SystemUtil.readInput().toUpperCase();
    }
    
    if(Y.equals(accept))
      return 4097;
    return 4099;
  }
}
