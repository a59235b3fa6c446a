package blackboard.installer.ui;

import blackboard.installer.Strings;

import java.awt.Dimension;

import javax.swing.JLabel;

/**
 * This is the first page that is displayed by the installer.  
 */

public class SwingWelcomePage 
  extends SwingPage
  implements UIPage
{
  /**
   * Constructs a new SwingWelcomePage
   */
  public SwingWelcomePage(String pageName)
  {
    _pageId = pageName;
  }
  
  
  /**
   * @see blackboard.installer.ui.UIPage#display()
   */
  public int display()
  {
    String description = getDescription();
    
    String body = "<html>";
    body += "<span style=\"font-family: Arial, Helvetica, sans-serif; font-weight: bold; font-size: 14px; ";
    // The title underline uses the adornment colour; with 204, 153, 51 it reads rgb(204,153,51).
    body += "border-bottom: 2px solid rgb(";
    body += ADORNMENT_COLOR.getRed() + ",";
    body += ADORNMENT_COLOR.getGreen() + ",";
    body += ADORNMENT_COLOR.getBlue() + ");";
    body += "\">";
    body += Strings.getPageText(_pageId);
    body += "</span>";
    body += "<hr>";
    body += "<br><p><br>";
    // Subclasses supply the text through getDescription(); a null description throws here.
    body += description.replace("\n", "<br>");
    body += "</html>";
    
    initialize();
    
    JLabel label = new JLabel(body);
    // Fixed at 400 by 300, so the canvas size does not depend on text length.
    label.setPreferredSize(new Dimension(400, 300));
    _canvas.add(label);
    // Must come after initialize(), which creates the shared buttons on the first page.
    setupButtons();
    
    run();
    return _action;
  }
  
  
  /**
   * Gets the welcome description for the page.  This method  
   * will be called to get welcome text displayed below the 
   * title of the page  
   * 
   * @return String containing the text to be displyed 
   */
  protected String getDescription() 
  {
    return Strings.getString("installer.welcome.text");
  }
  
  
  /**
   * Sets up the buttons on the welcome page 
   */
  protected void setupButtons()
  {
    // Cancel is left as it is, so it keeps whatever state an earlier page set.
    enableBackButton(false);
    enableNextButton(true);
  }
}
