package blackboard.installer.ui;

import blackboard.installer.Installer;
import blackboard.installer.Strings;
import blackboard.installer.logging.Logger;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * This page displays the progress of the installation
 */
public class SwingProgressPage
  extends SwingPage
  implements UIPage
{
  /**
   * Creates an instance of SwingProgressPage
   * 
   * @param page The id of the page being created 
   */
  public SwingProgressPage(String page)
  {
    _pageId = page;
  }


  /**
   * @see blackboard.installer.ui.UIPage#display()
   */
  public int display()
  {
    String text = Installer.getActionType();
    text += "\n\n" + Strings.getString("installer.installation.in.progress");
    // JLabel renders HTML, so line breaks become <br> tags.
    text = "<html>" + text.replace("\n", "<br>") + "</html>";
    
    initialize();
    
    int rowCount = 0;
    GridBagConstraints gbc = new GridBagConstraints();
    GridBagLayout gbl = new GridBagLayout();
    
    // display the description 
    gbc.gridy = rowCount++;
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.insets = new Insets(10, 10, 5, 10);
    JLabel description = new JLabel(text);
    gbl.setConstraints(description, gbc);
    _canvas.add(description);

    // add the progress bar to the logger and add it to the 
    // _canvas so that it can be displayed to the user 
    Logger logger = Installer.logger();
    JProgressBar progressBar = new JProgressBar(); 
    // The logger keeps this bar, so progress logged during the install updates it.
    logger.setProgressBar(progressBar);
    gbc.gridy = rowCount++;
    gbl.setConstraints(progressBar, gbc);
    _canvas.add(progressBar);
    
    // Setting the layout after adding components works because their constraints are already
    // stored in gbl.
    _canvas.setLayout(gbl);
    
    enableBackButton(false);
    enableNextButton(false);
    // All three buttons are disabled, so no button press can change _action on this page.
    enableCancelButton(false);

    // No button is enabled on this page, so the action is set before 
    // calling run() so that it returns without waiting for user input 
    _action = Workflow.WORKFLOW_DONE;
    run();
        
    // Always WORKFLOW_DONE, whatever happens during the install.
    return Workflow.WORKFLOW_DONE;
  }
}
