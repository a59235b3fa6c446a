package blackboard.installer.ui;

import blackboard.installer.Strings;
import blackboard.installer.SystemUtil;

/**
 * A UIPage that welcomes the user to the installer and gives them an overview of what they can do.
 * In the text UI this is simply a welcome message.
 */
public class TextWelcomePage extends TextPage
{
  public TextWelcomePage(String page)
  {
    super(page);
  }
  
  /**
   * Prints the welcome text and the common help text, then waits for Enter. The input is ignored
   * and WORKFLOW_NEXT is always returned.
   */
  public int display()
  {
    super.display();
    System.out.println(Strings.getString("installer.welcome.text"));
    System.out.println();
    System.out.println();
    System.out.println(Strings.getString("installer.textui.common.help"));
    System.out.println();
    System.out.print(Strings.getString("installer.textflow.continue"));
    SystemUtil.readInput();
    
    return Workflow.WORKFLOW_NEXT;
  }
}
