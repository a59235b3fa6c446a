package blackboard.installer.ui;

/**
 * Base UIPage interface for the Installer UI.
 */
public interface UIPage
{
  /**
   * Text pages ignore this and print only when display is called.
   */
  public void setVisible(boolean visible);
  
  /**
   * Accessor for the page's ID.
   * @return The ID of this UIPage
   */
  public String pageId();
  
  /**
   * Returns an indication of what the calling code should do next.
   */
  public int display();
}
