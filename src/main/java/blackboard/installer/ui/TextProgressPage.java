package blackboard.installer.ui;

import blackboard.installer.Installer;
import blackboard.installer.Strings;

/**
 * A UIPage that shows the progress of the installation process.
 * In the text UI this is just a message telling the user installation is in progress.
 */
public class TextProgressPage extends TextPage
{
  public TextProgressPage(String page)
  {
    super(page);
  }
  
  /**
   * Only announces that work is under way. It does not wait for input and returns WORKFLOW_DONE
   * rather than WORKFLOW_NEXT.
   */
  public int display()
  {
    super.display();
    System.out.println(Installer.getActionType());
    System.out.println();
    System.out.println(Strings.getString("installer.installation.in.progress"));
    System.out.println();
    return Workflow.WORKFLOW_DONE;
  }
}
