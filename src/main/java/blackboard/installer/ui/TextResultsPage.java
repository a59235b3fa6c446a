package blackboard.installer.ui;

import blackboard.installer.Strings;
import blackboard.installer.SystemUtil;

/**
 * A UIPage that reports the status of the installation, whether it was successful or not.
 * In the text UI this is just a message that tells the user if things worked or not.
 */
public class TextResultsPage extends TextPage
{
  private String _description = "";
  
  public TextResultsPage(String page, String description)
  {
    super(page);
    _description = description;
  }
  
  /**
   * Shows the result description and waits for Enter. The input itself is ignored.
   */
  public int display()
  {
    super.display();
    System.out.println(_description);
    System.out.print(Strings.getString("installer.textflow.continue"));
    SystemUtil.readInput();
    return Workflow.WORKFLOW_NEXT;
  }
}
