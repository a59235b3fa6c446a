/*
 * Picks a text or Swing implementation of a private UI interface once, at construction, and
 * forwards every page-creation, error and warning call to it. Each create method returns the
 * matching Text or Swing page for the given page id, so callers can build pages without knowing
 * the mode. displayWarnings reports the warnings and then, outside unattended runs, asks the user
 * for confirmation. Its boolean result tells the caller whether to go on.
 */
package blackboard.installer.ui;

import blackboard.installer.Installer;
import blackboard.installer.Strings;
import blackboard.installer.SystemUtil;

import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Creates displayable objects depending on whether the installer is running in
 * text or GUI mode.
 */
public class UIFactory
{
  /**
   * These are the mode codes for the constructor. Any other value falls back to the text UI.
   */
  public final static int UI_TYPE_TEXT = 1;
  public final static int UI_TYPE_SWING = 2;
  
  /**
   * The constructor assigns a UI on every branch, so this field is never null after construction.
   */
  private UI _ui = null;
  
  /**
   * Constructor.
   * @param type Indicates what type of UI is being used,
   * either UI_TYPE_TEXT or UI_TYPE_SWING.
   */
  public UIFactory(int type)
  {
    if(UI_TYPE_TEXT == type)
      _ui = new TextUI();
    else if(UI_TYPE_SWING == type)
      _ui = new SwingUI();
    else
      _ui = new TextUI();
  }
  
  public UIPage createWelcomePage(String page)
  {
    return _ui.createWelcomePage(page);
  }
  public UIPage createLicensePage(String page)
  {
    return _ui.createLicensePage(page);
  }
  public UIPage createInstallationPage(String page)
  {
    return _ui.createInstallationPage(page);
  }
  public UIPage createSummaryPage(String page)
  {
    return _ui.createSummaryPage(page);
  }
  public UIPage createProgressPage(String page)
  {
    return _ui.createProgressPage(page);
  }
  public UIPage createInputPage(String page, String[] properties)
  {
    return _ui.createInputPage(page, properties);
  }
  public UIPage createPasswordPage(String page, String[] properties)
  {
    return _ui.createPasswordPage(page, properties);
  }
  public UIPage createResultsPage(String page, String description)
  {
    return _ui.createResultsPage(page, description);
  }
  
  public void displayErrors(Vector<String> errors)
  {
    _ui.displayErrors(errors);
  }
  
  public boolean displayWarnings(Vector<String> warnings)
  {
    // Both implementations log each warning here, so warnings are recorded even when no question
    // is asked. Because of short-circuiting, the confirmation is requested only when there is at
    // least one warning and the run is attended. Only a refusal there returns false.
    _ui.displayWarnings(warnings);
        
    // We only allow the user to turn off the popups.
    // We can't turn off the recording of warnings.
    if(null != warnings && warnings.size() > 0 && !Installer.isUnattended() && 
       !_ui.getConfirmation(Strings.getString("installer.workflow.choose.abort")))
      return false;
    
    // This line is reached when the warnings are null or empty, the run is unattended, or the user
    // confirmed.
    return true;
  }
  
  /**
   * The base methods needed to display various screens in the GUI.
   * We can create multiple implementations with different kinds of displays/layouts.
   */
  private interface UI
  {
    public UIPage createWelcomePage(String page);
    
    public UIPage createLicensePage(String page);
    
    public UIPage createInstallationPage(String page);
    
    public UIPage createSummaryPage(String page);
    
    public UIPage createProgressPage(String page);
    
    public UIPage createInputPage(String page, String[] properties);
    
    public UIPage createPasswordPage(String page, String[] properties);
    
    public UIPage createResultsPage(String page, String description);
    
    public void displayErrors(Vector<String> errors);
    
    public void displayWarnings(Vector<String> warnings);
    
    /**
     * The result is true to continue. The text implementation returns true after reading any line.
     */
    public boolean getConfirmation(String message);
  }
  
  /**
   * For the GUI version of the installer we use panels in a Java swing dialog.
   */
  private class SwingUI implements UI
  {
    public UIPage createWelcomePage(String page)
    {
      return new SwingWelcomePage(page);
    }
    
    public UIPage createLicensePage(String page)
    {
      return new SwingLicensePage(page);
    }
    
    public UIPage createInstallationPage(String page)
    {
      return new SwingInstallationPage(page);
    }
    
    public UIPage createSummaryPage(String page)
    {
      return new SwingSummaryPage(page);
    }
    
    public UIPage createProgressPage(String page)
    {
      return new SwingProgressPage(page);
    }
    
    public UIPage createInputPage(String page, String[] properties)
    {
      return new SwingInputPage(page, properties);
    }
    
    public UIPage createPasswordPage(String page, String[] properties)
    {
      return new SwingPasswordPage(page, properties);
    }
    
    public UIPage createResultsPage(String page, String description)
    {
      return new SwingResultsPage(page, description);
    }
    
    /**
     * Each error is logged and then shown in its own modal error dialog, one after another. A null
     * vector does nothing.
     */
    public void displayErrors(Vector<String> errors)
    {
      if(null != errors)
      {
        for(String error : errors)
        {
          Installer.logger().error(error);
          displayPopup(error, Strings.getString("installer.validation.error"),
                       JOptionPane.ERROR_MESSAGE);
        }
      }
    }
    
    /**
     * Warnings follow the same log-then-dialog pattern, each with the warning title.
     */
    public void displayWarnings(Vector<String> warnings)
    {
      if(null != warnings)
      {
        for(String warning : warnings)
        {
          Installer.logger().warning(warning);
          displayPopup(warning, Strings.getString("installer.validation.warning"),
                       JOptionPane.WARNING_MESSAGE);
        }
      }
    }
    
    private void displayPopup(String message, String title, int messageType)
    {
      // The call blocks until the user closes the dialog. A null parent means the dialog has no
      // owning window.
      JOptionPane.showMessageDialog(null, message, title, messageType);
    }
    
    public boolean getConfirmation(String message)
    {
      int result = JOptionPane.showConfirmDialog(null, message,
                                                 Strings.getString("installer.validation.warning"),
                                                 JOptionPane.YES_NO_OPTION);
      // In a YES_NO dialog, Yes returns YES_OPTION, which shares its value with OK_OPTION, so this
      // is true only for Yes. No, or closing the dialog, gives false.
      return JOptionPane.OK_OPTION == result;
    }
  }
  
  /**
   * For the text version of the installer we just write to/from the CLI.
   */
  private class TextUI implements UI
  {
    public UIPage createWelcomePage(String page)
    {
      return new TextWelcomePage(page);
    }
    
    public UIPage createLicensePage(String page)
    {
      return new TextLicensePage(page);
    }
    
    public UIPage createInstallationPage(String page)
    {
      return new TextInstallationPage(page);
    }
    
    public UIPage createSummaryPage(String page)
    {
      return new TextSummaryPage(page);
    }
    
    public UIPage createProgressPage(String page)
    {
      return new TextProgressPage(page);
    }
    
    public UIPage createInputPage(String page, String[] properties)
    {
      return new TextInputPage(page, properties); 
    }
    
    public UIPage createPasswordPage(String page,String[] properties)
    {
      return new TextPasswordPage(page, properties);
    }
    
    public UIPage createResultsPage(String page, String description)
    {
      return new TextResultsPage(page, description);
    }
    
    /**
     * Text mode only passes errors to the logger and shows no dialog or prompt.
     */
    public void displayErrors(Vector<String> errors)
    {
      if(null != errors)
      {
        for(String error : errors)
          Installer.logger().error(error);
      }
    }
    
    public void displayWarnings(Vector<String> warnings)
    {
      if(null != warnings)
      {
        for(String warning : warnings)
          Installer.logger().warning(warning);
      }
    }
    
    /**
     * Prints the message and waits for one line, but ignores what was typed. Because it always
     * returns true, warnings never stop the workflow in text mode.
     */
    public boolean getConfirmation(String message)
    {
      // We have a default position of no warnings in the text UI
      System.out.println(message);
      SystemUtil.readInput();
      return true;
    }
  }
}
