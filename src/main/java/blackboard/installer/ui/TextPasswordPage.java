package blackboard.installer.ui;

/**
 * A UIPage for passwords that the user enters.
 * The current value is shown as *'s; the typed input itself is not hidden.
 */
public class TextPasswordPage extends TextInputPage
{
  public TextPasswordPage(String page, String[] properties)
  {
    super(page, properties);
  }
  
  /**
   * Shows one asterisk per character of the current value, so its length stays visible; "abc"
   * becomes " [***]".
   */
  protected String getLabel(String current)
  {
  	if(null != current && !current.equals(""))
    {
      String label = " [";
      for(int i = 0; i < current.length(); i++)
        label += "*";
      label += "]";
      return label;
    }
    else
      return "";
  }
}
