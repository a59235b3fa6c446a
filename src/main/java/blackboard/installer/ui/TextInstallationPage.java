/*
 * Shows the installation choices as a numbered menu and hands the chosen option key to the
 * workflow. The list is the workflow's installation options, or its update options when the
 * basedir-contains-app property reads "true" in any letter case. Entries equal to "___" print only
 * a blank line and get no number. A second pass builds a list without those entries, so the
 * numbers on screen line up with the positions in that list.
 */
package blackboard.installer.ui;

import blackboard.installer.Installer;
import blackboard.installer.Strings;
import blackboard.installer.SystemUtil;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A UIPage that lists the type of installation being performed.
 * In the text UI these are the options displayed to the user.
 */
public class TextInstallationPage extends TextPage
{
  public TextInstallationPage(String page)
  {
    super(page);
  }
  
  public int display()
  {
    super.display();
    
    String existing = Installer.getIfInstantiated("bbinstaller.basedir.contains.app");
    Vector<String> options = Installer.workflow().getInstallationOptions();
    if(null != existing && existing.toLowerCase().equals("true"))
      options = Installer.workflow().getUpdateOptions();
    
    int index = 0;
    for(String option : options)
    {
      System.out.println();
      if(option.equals("___"))
        continue;
      index++;
      System.out.println("        [" + index + "] " + Strings.getString(option));
      
      String help = Strings.getOptionHelp(option);
      if(!help.equals(""))
      {
        StringTokenizer st = new StringTokenizer(help, "\n");
        while(st.hasMoreTokens())
        {
          String line = st.nextToken();
          System.out.println("              " + line);
        }
      }
    }
    
    // Example: options [a, ___, b] print as [1] a and [2] b. This list is [a, b], so typing 2
    // selects get(1), which is b.
    Vector<String> filteredOptions = new Vector<String>();
    for(String option : options)
      if(!option.equals("___"))
        filteredOptions.add(option);
    
    System.out.println();
    String input = null;
    while(true)
    {
      System.out.print(Strings.getString("installer.choose.an.option"));
      input = SystemUtil.readInput();
      try
      {
        int i = Integer.parseInt(input);
        // A number outside 1..size, or text that is not an integer, falls through to the
        // invalid-value message, and the prompt repeats until a valid choice is made.
        if(i > 0 && i <= filteredOptions.size())
        {
          Installer.workflow().handleOption(filteredOptions.get(i - 1));
          return Workflow.WORKFLOW_NEXT;
        }
      } catch(NumberFormatException e) {}
      
      // Indicate the selected value is invalid
      System.out.println(Strings.formatString("installer.invalid.value", input));
    }
  }
}
