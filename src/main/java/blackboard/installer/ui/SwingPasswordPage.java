package blackboard.installer.ui;

/**
 * This page gets a password from the user.
 */
public class SwingPasswordPage
  extends SwingInputPage
{
  /**
   * Creates an instance of SwingPasswordPage
   * 
   * @param page The id of the page being constructed
   * @param properties An array of property names to prompt for 
   */
  public SwingPasswordPage(String page, 
                           String[] properties)
  {
    // Adds nothing to SwingInputPage; both arguments pass through unchanged.
    super(page, properties);
  }
}
