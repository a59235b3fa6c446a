package blackboard.installer.ui;

import blackboard.installer.Installer;
import blackboard.installer.Strings;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/* Displays the installation (or update) options as radio buttons.
 * Relies on Installer.workflow().getInstallationOptions() to return a Vector of all
 * the installation options to display.
 */
public class SwingInstallationPage extends SwingPage implements UIPage
{
    private GridBagConstraints _constraints = null;

    public SwingInstallationPage(String page)
    {
        _pageId = page;
    }

    // Option selections on this page are handled by Installer.workflow().handleOption().
    public int display()
    {
        initialize();

        // Set up the layout...
        GridBagLayout gbl = new GridBagLayout();
        _constraints = new GridBagConstraints();

        // Get the help for this page:
        String body = Strings.getPageText(_pageId);
        // Wrapping in HTML lets newlines in the page text render as line breaks.
        body = "<html>"+ body.replace("\n", "<br>") + "</html>";
        int rowCount = 0;

        setConstraints(rowCount++, 0, 1, 1, GridBagConstraints.NONE);
        _constraints.anchor = GridBagConstraints.NORTHWEST;
        _constraints.insets = new Insets(10, 10, 20, 10); // top, left, bottom, right
        JLabel description = new JLabel(body);
        gbl.setConstraints(description, _constraints);
        _canvas.add(description);

        enableBackButton(true);
        enableNextButton(true);

        // Add these items...
        ButtonGroup group = new ButtonGroup();

        // Show the update options if the base directory already contains the application:
        String existing = Installer.getIfInstantiated("bbinstaller.basedir.contains.app");
        // When the base directory already holds the application, the update options replace the
        // installation options entirely. "true" is matched case-insensitively.
        Vector<String> options = Installer.workflow().getInstallationOptions();
        if( null != existing && existing.toLowerCase().equals("true") ) {
            options = Installer.workflow().getUpdateOptions();
        }
        
        int topInset = 2;
        int index = 0;
        for( String option : options )
        {
            // Have a way to break the action buttons into multiple groups:
            if( option.equals("___") )
            {
                // "___" entries draw no button. They only widen the gap above the next button to
                // 18 pixels. index is not advanced, so numbering runs on across groups.
                topInset = 18;
                continue;
            }

            // Each option gets a radio button, with its help text indented underneath.
            index++;
            // actionToOption() strips this "N. " prefix again. It relies on the radio button's
            // action command defaulting to its text.
            JRadioButton button = new JRadioButton(index+". "+Strings.getString(option));
            button.setBackground(BACKGROUND_COLOR);
            group.add(button);
            button.addActionListener(this);
            // Only the option equal to the first list entry starts selected, and handleOption() is
            // called for it without a click.
            if( option.equals(options.get(0)) )
            {
                button.setSelected(true);
                // Just to cause the default option to be initialized in handleOption():
                Installer.workflow().handleOption(option);
            }

            setConstraints(rowCount++, 0, 1, 1, GridBagConstraints.NONE);
            _constraints.anchor = GridBagConstraints.NORTHWEST;
            _constraints.insets = new Insets(topInset, 10, 2, 10); // top, left, bottom, right
            gbl.setConstraints(button, _constraints);
            _canvas.add(button);

            // Add the help for this option...
            String help = Strings.getOptionHelp(option);
            if(!help.equals(""))
            {
                help = "<html>"+ help.replace("\n", "<br>") + "</html>";
                JLabel optionHelp = new JLabel(help);
                Font font = optionHelp.getFont();
                // Option help is one point smaller
                optionHelp.setFont(font.deriveFont(font.getStyle(), font.getSize()-1));

                setConstraints(rowCount++, 0, 1, 1, GridBagConstraints.NONE);
                _constraints.anchor = GridBagConstraints.NORTHWEST;
                // A left inset of 60 indents the help text under its button.
                _constraints.insets = new Insets(2, 60, 2, 10); // top, left, bottom, right
                gbl.setConstraints(optionHelp, _constraints);
                _canvas.add(optionHelp);                        
            }

            // Back to normal spacing after a group break:
            topInset = 2;
        }

        _canvas.setLayout(gbl);

        // Actually display the page...
        run();

        // Always return, because while the back/next activity is handled elsewhere,
        // our individual actions need to be handled here:
        return _action;
    }

    /**
     * Commands that handleOption() declines go on to SwingPage.actionPerformed().
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Delegate everything not handled by the generic SwingPage
        // mechanism to Installer.workflow()...
        String action = e.getActionCommand();
        // We expect action to have the format "1. Option Text"
        String option = actionToOption(action);

        // Chew on this action:
        if( ! Installer.workflow().handleOption(option) )
            super.actionPerformed(e);
    }

    private String actionToOption(String action)
    {
        // Strips only up to the first ". ", e.g. "2. Upgrade. Full" becomes "Upgrade. Full". A
        // command without ". " is compared whole.
        int i = action.indexOf(". ");
        if( -1 != i )
        {
            action = action.substring(i+2);
        }

        String result = null;
        // Installation options are searched before update options, and within a list the last
        // match wins. Returns null when nothing matches.
        for( String option : Installer.workflow().getInstallationOptions() )
        {
            // Move past displayable breaks in the buttons:
            if( option.equals("___") )
                continue;

            if( action.equals(Strings.getString(option)) )
                result = option;
        }
        if( null == result )
        {
            for( String option : Installer.workflow().getUpdateOptions() )
            {
                // Move past displayable breaks in the buttons:
                if( option.equals("___") )
                    continue;

                if( action.equals(Strings.getString(option)) )
                    result = option;
            } 
        }
        return result;
    }

    private void setConstraints(int row, int column, int width, int height, int fill)
    {
        _constraints.gridy = row;
        _constraints.gridx = column;
        _constraints.gridwidth = width;
        _constraints.gridheight = height;
        _constraints.fill = fill;
    }
}
