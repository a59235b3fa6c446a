/*
 * Shows the license text, read from the installer's archive, in a read-only scrolling text area
 * above a pair of accept/refuse radio buttons. display() builds four GridBagLayout rows on _canvas
 * (instructions, license, accept, refuse), starts with Next disabled, runs the page and returns
 * _action. While the page is up, actionPerformed turns Next on when accept is chosen and off when
 * refuse is chosen, and passes any other command to SwingPage.
 */
package blackboard.installer.ui;

import blackboard.installer.Installer;
import blackboard.installer.Strings;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class SwingLicensePage extends SwingPage implements UIPage
{
    /**
     * Entry name looked up inside the installer archive by getLicenseContent().
     */
    private static final String LICENSE_FILE = "payload/docs/BbLicense.txt";
    
    // Constraints for use with GridBagLayout:
    private GridBagConstraints  _constraints = null;

    public SwingLicensePage(String page)
    {
        _pageId = page;
    }

    public int display()
    {
        initialize();

        // Set up the layout...
        GridBagLayout gbl = new GridBagLayout();
        _constraints = new GridBagConstraints();
        // Post-incremented for each component, so the four components land in rows 0 to 3 of
        // column 0.
        int rowCount = 0;

        setConstraints(rowCount++, 0, 1, 1, GridBagConstraints.NONE);
        _constraints.anchor = GridBagConstraints.NORTHWEST;
        // setConstraints() leaves insets and anchor alone, so each row sets them itself after
        // calling it; otherwise the previous row's values would carry over.
        _constraints.insets = new Insets(10, 10, 5, 10); // top, left, bottom, right

        // Instructions...
        String body = Strings.getPageText(_pageId);
        JLabel licenseInstructions = new JLabel(body);
        gbl.setConstraints(licenseInstructions, _constraints);
        _canvas.add(licenseInstructions);

        // Scroll-pane / Text Area with license content...
        setConstraints(rowCount++, 0, 1, 1, GridBagConstraints.NONE);
        _constraints.anchor = GridBagConstraints.NORTHWEST;
        _constraints.insets = new Insets(10, 10, 10, 10);

        // 15 rows by 40 columns, wrapped at word boundaries so long license lines do not need
        // horizontal scrolling; if the entry could not be read the area is empty.
        JTextArea text = new JTextArea(getLicenseContent(), 15, 40);
        text.setWrapStyleWord(true);
        text.setLineWrap(true);
        text.setFont(new Font("SansSerif", Font.ITALIC,12));
        text.setEditable(false);
        JScrollPane scrollPanel = new JScrollPane(text);
        
        gbl.setConstraints(scrollPanel, _constraints);
        _canvas.add(scrollPanel);

        // Add these items...
        JRadioButton rbAgree = new JRadioButton(Strings.getString("installer.license.accept"));
        JRadioButton rbDisagree = new JRadioButton(Strings.getString("installer.license.refuse"));
        rbAgree.setBackground(BACKGROUND_COLOR);
        rbDisagree.setBackground(BACKGROUND_COLOR);
        // Refuse starts selected to match Next starting disabled below, so the user must pick
        // accept before moving on.
        rbDisagree.setSelected(true);
        ButtonGroup group = new ButtonGroup();
        group.add(rbAgree);
        group.add(rbDisagree);

        // A radio button's action command defaults to its label text, which is why
        // actionPerformed() compares commands against the same localized strings used for these
        // labels.
        rbAgree.addActionListener(this);
        rbDisagree.addActionListener(this);

        setConstraints(rowCount++, 0, 1, 1, GridBagConstraints.NONE);
        _constraints.anchor = GridBagConstraints.NORTHWEST;
        _constraints.insets = new Insets(2, 10, 2, 10); // top, left, bottom, right
        gbl.setConstraints(rbAgree, _constraints);
        _canvas.add(rbAgree);

        setConstraints(rowCount++, 0, 1, 1, GridBagConstraints.NONE);
        _constraints.anchor = GridBagConstraints.NORTHWEST;
        _constraints.insets = new Insets(2, 10, 2, 10); // top, left, bottom, right
        gbl.setConstraints(rbDisagree, _constraints);
        _canvas.add(rbDisagree);

        _canvas.setLayout(gbl);
        
        enableBackButton(true);
        enableNextButton(false);
        
        // run() shows the page; whatever _action holds afterwards is returned to the caller.
        run();
        
        return _action;
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();
        if(command.equals(Strings.getString("installer.license.accept")))
            enableNextButton(true);
        else if(command.equals(Strings.getString("installer.license.refuse")))
            enableNextButton(false);
        else
            super.actionPerformed(e);
    }
    
    /**
     * Reads the entry line by line and appends "\n" after each, so line endings become "\n" and
     * the text ends with one. On IOException the message is logged and whatever was read so far is
     * returned, possibly an empty string.
     */
    private String getLicenseContent(){

        StringBuffer strbLicense = new StringBuffer();

        try
        {
            ZipEntry lic   = Installer.archiver().findEntry(LICENSE_FILE);
            InputStream in = Installer.archiver().getInputStream(lic);
            BufferedReader buf = new BufferedReader(new InputStreamReader(in));
            for(String line = buf.readLine(); null != line; line = buf.readLine()) {
                  strbLicense.append(line + "\n");
            }
        }
        catch (IOException e)
        {
            Installer.logger().error(e.getMessage());
        }

        return strbLicense.toString();
    }

    /**
     * Sets grid position, span and fill only; callers set anchor and insets afterwards.
     */
    private void setConstraints(int row, int column, int width, int height, int fill)
    {
        _constraints.gridy = row;
        _constraints.gridx = column;
        _constraints.gridwidth = width;
        _constraints.gridheight = height;
        _constraints.fill = fill;
    }
}
