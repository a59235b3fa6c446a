package blackboard.installer.ui;

import blackboard.installer.Strings;

/**
 * This page displays the given description with a Done button 
 */

public class SwingResultsPage
  extends SwingWelcomePage
{
  private String _description = "";
  
  
  /**
   * Constructs a new instance of SwingResultsPage
   * 
   * @param page The id of the page being constructed
   * @param description The description for the page 
   */
  public SwingResultsPage(String page, String description)
  {
    super(page);
    
    // save the description and create the results page 
    _description = description;
    _pageId = page;
  }
  
  
  /**
   * @see blackboard.installer.ui.SwingWelcomePage#getDescription()
   */
  protected String getDescription()
  {
    return _description;
  }


  /**
   * @see blackboard.installer.ui.SwingWelcomePage#setupButtons()
   */
  protected void setupButtons()
  {
    // Back and Cancel stay hidden for any later page, because the buttons are shared.
    showBackButton(false);
    showCancelButton(false);
    enableNextButton(true);
    
    // Next now reports the done label as its command, so pressing it sets _action to
    // WORKFLOW_DONE.
    renameNextButton(Strings.getString("installer.workflow.done"));
  }
}
