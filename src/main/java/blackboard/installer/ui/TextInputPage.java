package blackboard.installer.ui;

import blackboard.installer.BbConfig;
import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.Strings;
import blackboard.installer.SystemUtil;

import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * A UIPage for information that the user enters such as the installation directory, database server, etc.
 * In the text UI these are the questions (prompts) asked of the user, along with the answers they give.
 */
public class TextInputPage extends TextPage
{
  /**
   * Widest "label [current]" width over this page's properties; every prompt is padded to it so
   * the colons line up.
   */
  protected int _align = 0;
  protected String[] _properties = null;
  
  /**
   * Copies the property list and computes _align. getLabel can be overridden and is called here,
   * so a password page measures the asterisk form. For example, a 10-character label with a
   * 5-character current value gives 10 + (2 + 5 + 1) = 18.
   */
  public TextInputPage(String page, String[] properties)
  {
    super(page);
    
    _properties = new String[properties.length];
    for(int i = 0; i < properties.length; i++)
    {
      _properties[i] = properties[i];
      String label = BbConfig.getLabel(_properties[i]);
      String current = Installer.getProperty(_properties[i]);
      int len = label.length() + getLabel(current).length();
      if(_align < len)
        _align = len;
    }
  }
  
  /**
   * Prompts for each property in order and moves on only once it validates, so an invalid answer
   * repeats the same prompt.
   */
  public int display()
  {
    super.display();
    
    // Advance to the next property only once the current one validates
    for(int i = 0; i < _properties.length; )
    {
      String current = Installer.getProperty(_properties[i]);
      displayInputQuery(_properties[i], current);
      String value = getInputFor(_properties[i]);
      // The end of the input cancels the page, as no answer can follow.
      if(null == value)
        return Workflow.WORKFLOW_CANCEL;
      // Blank input keeps the existing value rather than clearing it.
      if(null != value && !value.equals(""))
        Installer.setUserSuppliedProperty(_properties[i], value);
      // Special handling if we reset the value to the default
      // value we see on screen.
      if(!value.equals(current))
        Installer.setter().markAsSetByUser(_properties[i]);
      boolean isValid = Installer.validator().validate(_properties[i]);
      // Resolving after each accepted answer lets later prompts show their current value, which
      // displayInputQuery shows only once a property is resolved.
      if(isValid)
      {
        System.out.println();
        
        Installer.resolve();
      }
      else
      {
        String errorMsg = Installer.validator().getError(_properties[i]);
        // With no message from the validator, the wording depends on whether anything was typed.
        if(null == errorMsg)
        {
          if(null != value && !("".equals(value)))
            errorMsg = Strings.formatString("installer.invalid.value.for", BbConfig.getLabel(_properties[i]));
          else
            errorMsg = Strings.formatString("installer.empty.value", BbConfig.getLabel(_properties[i]));
        }
        Vector<String> errors = new Vector<String>();
        errors.add(errorMsg);
        Installer.workflow().displayErrors(errors);
        // Echoes what was rejected: the typed value, else the current value, else an empty string.
        if(null != value && !value.equals(""))
          System.out.println(Strings.formatString("installer.invalid.value", value));
        else if(null != current)
          System.out.println(Strings.formatString("installer.invalid.value", current));
        else
          System.out.println(Strings.formatString("installer.invalid.value", ""));
        // We can't just throw out what you entered.  If you entered a dependency
        // of this property (which might not have shown on this page) we're going
        // to count on you to fix the error.
        if(null != current)
          Installer.setProperty(_properties[i], current);
      }
      // Warnings are shown on every attempt, whether it was valid or not.
      Installer.workflow().displayWarnings(Installer.validator().getWarnings(_properties[i]));
      if(isValid)
        i++;
    }
    
    return Workflow.WORKFLOW_NEXT;
  }
  
  protected String getLabel(String current)
  {
  	if(null != current && !current.equals(""))
  		return " [" + Properties.normalizePathname(current) + "]";
  	else
  		return "";
  }
  
  /**
   * Prints the prompt without a newline so the answer is typed on the same line. Combo-box
   * properties also get a numbered list of their choices.
   */
  protected void displayInputQuery(String property, String current)
  {
    String label = BbConfig.getLabel(property);
    // The current value is shown only once the property is resolved.
    if(null != current && Installer.isResolved(property))
      label += getLabel(current);
    System.out.print(label);
    for(int i = label.length(); i < _align; i++)
      System.out.print(" ");
    System.out.print(" : ");
    
    // Write out the list of options if necessary
    JComponent c = WidgetFactory.getWidget(property);
    if(null != c && c instanceof JComboBox)
    {
      JComboBox box = (JComboBox)c;
      String[] options = new String[box.getItemCount()];
      System.out.println();
      for(int i = 0; i < box.getItemCount(); i++)
      {
        options[i] = (String)box.getItemAt(i);
        System.out.println();
        System.out.println("        [" + (i + 1) + "] " + options[i]);
      }
      System.out.println();
    }
  }
  
  /**
   * For combo-box properties, this loops until a number from 1 to the item count is entered and
   * returns that item's text. Any other property is read as free text. At the end of the input
   * it returns null.
   */
  protected String getInputFor(String property)
  {
    JComponent c = WidgetFactory.getWidget(property);
    if(null != c && c instanceof JComboBox)
    {
      JComboBox box = (JComboBox)c;
      String[] options = new String[box.getItemCount()];
      for(int i = 0; i < box.getItemCount(); i++)
        options[i] = (String)box.getItemAt(i);
      
      String input = null;
      while(true)
      {
        System.out.print(Strings.getString("installer.choose.an.option"));
        input = SystemUtil.readInput();
        if(null == input)
          break;
        try
        {
          int i = Integer.parseInt(input);
          if(i > 0 && i <= box.getItemCount())
          {
            input = (String)box.getItemAt(i - 1);
            break;
          }
        } catch(NumberFormatException e) {}
        
        // Indicate the selected value is invalid
        System.out.println(Strings.formatString("installer.invalid.value", input));
      }
      
      return input;
    }
    else
      return SystemUtil.readInput();
  }
}
