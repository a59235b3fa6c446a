package blackboard.installer.ui;

import blackboard.installer.BbConfig;
import blackboard.installer.Installer;
import blackboard.installer.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Input page that shows a label and an editable widget for each listed property, pushes edits into
 * the installer, and redisplays until every value validates.
 */
public class SwingInputPage extends SwingPage implements UIPage
{
    // The properties to be checked on this page,
    // and the current value for each...
    protected Properties _currentProps = null;

    // Constraints for use with GridBagLayout:
    private GridBagConstraints  _constraints = null;
    private GridBagLayout       _layout = null;
    private JLabel              _label = null;
    private JComponent          _focusComponent = null;

    // Also caches the text fields/combo boxes/etc. for checking the text fields
    // after editing, and browse buttons corresponding to each text field:
    protected String[] _properties = null;
    /**
     * Holds mixed entries: property key to widget, browse button to property key, and linked text
     * field to property key. Values are widgets, so read them with get(), not getProperty().
     */
    protected Properties _widgets = null;

    public SwingInputPage(String page, String[] properties)
    {
        _currentProps = new Properties();
        _properties = properties;
        _pageId = page;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        String command = event.getActionCommand();
        if(command.equals(Strings.getString("installer.browse")))
        {
            JButton button = (JButton)event.getSource();
            JFileChooser chooser = new JFileChooser(Installer.archiver().basedir());
            // The property key linked to the button decides whether the chooser picks directories
            // or files.
            if(WidgetFactory.isDirectoryBrowser((String)_widgets.get(button))) // the property's value is a directory path
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int returnVal = chooser.showOpenDialog(_canvas);
            if(returnVal == JFileChooser.APPROVE_OPTION) {
                File file = chooser.getSelectedFile();
                // Two lookups get from the button to its field: the button maps to its property
                // key, and that key maps to the text field created for it.
                JTextField textfield = (JTextField)_widgets.get(_widgets.get(button));
                textfield.setText(file.toString());
                String key = (String) _widgets.get(textfield);
                // Validates at once, so a bad chosen path is reported and reverted immediately.
                validate(key);
            }
        }
        else
        {
            // Let the base class handle other buttons...
            super.actionPerformed(event);
        }
    }

    public int display()
    {
        // Grab the current values we might be editing:
        String currentValue = null;
        for(int i = 0; i < _properties.length; i++)
        {
            // Missing values become "", so each listed key has an entry in _currentProps for the
            // comparison in validate(key).
            currentValue = Installer.getIfInstantiated(_properties[i]);
            if( null == currentValue )
                currentValue = "";
            if( null != _properties[i] )
                _currentProps.put(_properties[i], currentValue);
        }

        // Rebuilt on every display, so lookups only reach widgets of the current layout.
        _widgets = new Properties();
        _focusComponent = null;
        initialize();
        _layout = new GridBagLayout();
        _constraints = new GridBagConstraints();
        int rowCount = 0;

        // Get the help for this page:
        String body = Strings.getPageText(_pageId);
        if( null != body )
        {
            setConstraints(rowCount++, 0, 1, 1, GridBagConstraints.VERTICAL, GridBagConstraints.NORTHWEST);
            _constraints.insets = new Insets(5, 0, 20, 0); // top, left, bottom, right
            // Page text becomes HTML so its newlines render as line breaks in the JLabel.
            body = "<html>" + body.replace("\n", "<br>") + "</html>";
            JLabel instructions = new JLabel(body);
            _layout.setConstraints(instructions, _constraints);
            _canvas.add(instructions);
        }

        for(int i = 0; i < _properties.length; i++)
        {
            String key = _properties[i];

            // Each property takes two rows: its label here, where gridwidth 0 (REMAINDER) ends the
            // row, then its input widget on the next row.
            setConstraints(rowCount++, 0, 0, 1, GridBagConstraints.VERTICAL, GridBagConstraints.NORTHWEST);
            _constraints.insets = new Insets(0, 0, 0, 0);
            _label = new JLabel(BbConfig.getLabel(key));
            _layout.setConstraints(_label, _constraints);
            _canvas.add(_label);

            setConstraints(rowCount++, 0, 1, 1, GridBagConstraints.VERTICAL, GridBagConstraints.NORTHWEST);
            _constraints.insets = new Insets(0, 0, 10, 0);

            JComponent widget = WidgetFactory.getWidget(key);
            JTextField textfield = null;
            if( ( null != widget) && ( widget instanceof JComboBox) )
            {
                JComboBox box = (JComboBox)widget;
                box.setSelectedItem(_currentProps.getProperty(key));
                _widgets.put(key, widget);

                _constraints.fill = GridBagConstraints.HORIZONTAL;
                _layout.setConstraints(widget, _constraints);
                _canvas.add(widget);
            }
            else if( ( null != widget) && ( widget instanceof JPasswordField) )
            {
                JPasswordField pass = (JPasswordField)widget;
                pass.setText(_currentProps.getProperty(key));
                _widgets.put(key, pass);

                _constraints.fill = GridBagConstraints.HORIZONTAL;
                _layout.setConstraints(pass, _constraints);
                _canvas.add(pass);
            }
            else
            {
                // Any widget other than a combo box or password field, including a browse button,
                // gets a 40-column text field.
                textfield = new JTextField(_currentProps.getProperty(key), 40);
                _widgets.put(key, textfield);
                // Only the first plain text field takes initial focus.
                if( null == _focusComponent )
                    _focusComponent = textfield;

                _constraints.fill = GridBagConstraints.HORIZONTAL;
                _layout.setConstraints(textfield, _constraints);
                _canvas.add(textfield);
            }

            // A JButton from WidgetFactory means a text field plus a browse button. The field was
            // made in the else branch above, so textfield is set here.
            if( ( null != widget) && ( widget instanceof JButton) )
            {                        
                // Don't bother adding a browse button if the db is remote.
                String db_remote = Installer.getIfInstantiated("bbinstaller.database.is.remote");
                boolean remote = false;
                // The remote flag is matched against "true" case-insensitively.
                if (null != db_remote && db_remote.toLowerCase().equals("true")) {
                    remote = true;
                }

                if(!remote) {
                    // ...make sure we hear about button events.
                    ((JButton)widget).addActionListener(this);

                    // Move back to the previous row, right column, to make sure we get the buttons right next to their text fields:
                    setConstraints(rowCount - 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHWEST);
                    _constraints.insets = new Insets(0, 0, 10, 0);
                    // The button goes in column 1 of row rowCount - 1, the text field's row.
                    // Mapping it to its key lets actionPerformed find the field.
                    _widgets.put(widget, key);
                    _layout.setConstraints(widget, _constraints);
                    _canvas.add(widget);

                    // Also keep track of the text field linked to this button in _widgets:
                    if( null != textfield )
                        _widgets.put(textfield, key);
                }
                // Paths are normalized for button-backed fields even when no browse button is
                // shown.
                if( null != textfield )
                    textfield.setText(blackboard.installer.Properties.normalizePathname(textfield.getText()));
            }
        }

        _canvas.setLayout(_layout);
        enableBackButton(true);

        // Repeats the page until the action is WORKFLOW_CANCEL or WORKFLOW_PREV, or every field
        // validates. Because of short-circuiting, validate() is not run for those two actions.
        // validate() sets _action to WORKFLOW_NONE on failure, so a failed check shows the page
        // again.
        do
        {
            run();
        }
        while( !( (Workflow.WORKFLOW_CANCEL == _action) || (Workflow.WORKFLOW_PREV == _action) || this.validate() ) );

        return _action;
    }
    
    @Override
    protected void setInitialFocus()
    {
        if( null != _focusComponent )
        {
            _focusComponent.requestFocusInWindow();
        }
        else
        {
            super.setInitialFocus();
        }
    }

    private void setConstraints(int row, int column, int width, int height, int fill, int anchor)
    {
        _constraints.gridy = row;
        _constraints.gridx = column;
        _constraints.gridwidth = width;
        _constraints.gridheight = height;
        _constraints.fill = fill;
        _constraints.anchor = anchor;
    }
    
    protected boolean validate()
    {
        boolean result = true;
        String key = null;

        if( Workflow.WORKFLOW_CANCEL == _action )
        {
            return true;
        }

        for(int i = 0; i < _properties.length; i++)
        {
            key = _properties[i];
            // Every key is validated even after a failure, so all values reach the installer and
            // every error is shown at once.
            if( ! validate(key) )
                result = false;
        }

        if( false == result )
        {
            // Clears the action so a failed check is not returned to the caller as the user's
            // choice.
            _action = Workflow.WORKFLOW_NONE;
        }
        return result;
    }

    protected boolean validate(String key)
    {
        boolean result = true;

        String value = null;
        // value stays null for an unrecognized widget, and the installer's property is then left
        // unchanged.
        Object component = _widgets.get(key);
        if( component instanceof JTextField )
        {
            JTextField field = (JTextField)component;
            value = field.getText();
        }
        else if( component instanceof JPasswordField )
        {
            JPasswordField pass = (JPasswordField)component;
            value = new String(pass.getPassword());
        }
        else if( component instanceof JComboBox )
        {
            JComboBox box = (JComboBox)component;
            value = (String)box.getSelectedItem();
        }
        else
        {
            Installer.logger().warning(Strings.formatString("installer.unknown.widget.type", key));
        }

        // Update the current value, as supplied by the user:
        if( null != value )
        {
            Installer.setUserSuppliedProperty(key, value);
        }
        // A key is marked as user-set only when its value differs from the one captured when the
        // page was displayed. Re-entering the same value does not mark it.
        if( !_currentProps.getProperty(key).equals(value) )
        {
            Installer.setter().markAsSetByUser(key);
        }

        if( Installer.validator().validate(key) )
        {
            value = Installer.getProperty(key);
            // Grab any outputs from these edits:
            Installer.resolve();
            // The value is already stored and validated; only the on-screen refresh is skipped.
            if( (Workflow.WORKFLOW_NEXT == _action) || (Workflow.WORKFLOW_DONE == _action) )
            {
                // Leave early for these actions, without refreshing the fields.
                return result;
            }
            // resolve() can change other properties, so every text field on the page other than a
            // password field is reloaded from the installer's values, with paths normalized.
            for(int i = 0; i < _properties.length; i++)
            {
                String key2 = _properties[i];
                Object o2 = _widgets.get(key2);
                if( o2 instanceof JTextField && !(o2 instanceof JPasswordField) )
                {
                    JTextField field2 = (JTextField)o2;
                    field2.setText(blackboard.installer.Properties.normalizePathname(Installer.getProperty(key2)));
                }
            }
        }
        else
        {
            // On failure, both the installer's value and the widget are restored to the value
            // captured in display(), so the rejected entry does not stay.
            result = false;
            // Put back the value that was there before:
            Installer.setProperty(key, _currentProps.getProperty(key));
            if( component instanceof JTextField )
            {
                JTextField field = (JTextField)component;
                field.setText(_currentProps.getProperty(key));
            }
            else if( component instanceof JComboBox )
            {
                JComboBox box = (JComboBox)component;
                box.setSelectedItem(_currentProps.getProperty(key));
            }
            // Print an error:
            String errorMsg = Installer.validator().getError(key);
            // Without a specific validator message, the fallback tells an empty value apart from a
            // non-empty invalid one.
            if( null == errorMsg )
            {
                if( (null != value) && !("".equals(value)) )
                    errorMsg = Strings.formatString("installer.invalid.value.for", BbConfig.getLabel(key));
                else
                    errorMsg = Strings.formatString("installer.empty.value", BbConfig.getLabel(key));
            }

            Installer.logger().error(errorMsg+" ("+key+")");
            Vector<String> errors = new Vector<String>();
            errors.add(errorMsg);
            Installer.workflow().displayErrors(errors);
        }

        // Print any warnings:
        Installer.workflow().displayWarnings(Installer.validator().getWarnings(key));

        return result;
    }
}
