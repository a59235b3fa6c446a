/*
 * Builds and shows the summary page that lists what the chosen installation type will change.
 * display() first clears the shared canvas through initialize(), adds the optional page text, then
 * branches on the installation type property. The reconfiguration types load the existing
 * bb-config.properties and show tables of changed properties and of added or removed license
 * components, or a no-changes label. Every other type gets a single descriptive label. Each row is
 * placed through setConstraints on the shared _constraints object, and run() then blocks until a
 * button press sets _action, which display() returns.
 */
package blackboard.installer.ui;

import blackboard.installer.Installer;
import blackboard.installer.Properties;
import blackboard.installer.Strings;
import blackboard.installer.validation.LicenseFileValidator;
import blackboard.platform.LicenseManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.EventObject;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * This page displays the changes that will be made based on selectable options.
 */

public class SwingSummaryPage 
  extends SwingPage 
  implements UIPage
{
  /**
   * Editor attached to every column by createPropertiesTable; isCellEditable returns false for
   * every event, so a cell never enters editing and the summary stays read-only.
   */
  private class StringTableEditor extends DefaultCellEditor
  { 
	  static final long serialVersionUID = 0;
    private StringTableEditor() 
    {      
      // The formatted text field only satisfies the DefaultCellEditor constructor; it is never
      // shown because editing is always refused.
      super(new JFormattedTextField());
    }
    /**
     * Overrides to prevent cell editing
     *
     * @param eo the event used to signal editing
     * @return always false
     */
    public boolean isCellEditable(EventObject eo)
    {
      return false;
    }
  }
  
  /**
   * Reused for every row in display(); GridBagLayout.setConstraints stores a copy, so changing the
   * fields for the next row does not disturb rows already placed.
   */
  private GridBagConstraints _constraints = null;
  /**
   * A new layout is created on each display() and is installed on the canvas only after all rows
   * have been registered with it.
   */
  private GridBagLayout _layout = null;
  
  /**
   * Constructs a SwingSummaryPage.
   * 
   * @param page the id for this page
   */
  public SwingSummaryPage(String page)
  {
    _pageId = page;
  }
  
  
  /**
   * Creates a table with the given data and header
   * @param data The data to display
   * @param header The column headers
   * @return a scroll pane containing the created table
   */
  private JScrollPane createPropertiesTable(String data[][], String header[])
  {
    JTable table = new JTable(data, header);
    
    // The row height is used below so that the viewport is tall enough for every row; for example,
    // 3 rows at 16 pixels give a 48-pixel viewport.
    int height = table.getRowHeight();
    TableModel model = table.getModel();
    
    // to get the optimal column width for the table, query each cell to 
    // determine its width; also get the column header width and 
    // determine which value is the largest 
    Component comp = null, cell = null; 
    int cellWidth = 0, headerWidth = 0, total = 0;
    
    // Fixed column order keeps property, current and new values in the positions the header
    // promises.
    table.getTableHeader().setReorderingAllowed(false);
    TableCellRenderer headerRenderer = table.getTableHeader().getDefaultRenderer();
    
    for(int i=0; i < table.getColumnCount(); i ++)
    {
      cellWidth = 0;
      TableColumn column = table.getColumnModel().getColumn(i);
      // The header renderer is asked for its component with a null table and row 0 so that the
      // header text's preferred width can be measured.
      comp = headerRenderer.getTableCellRendererComponent(null, 
                                                          column.getHeaderValue(), 
                                                          false, 
                                                          false, 
                                                          0, 
                                                          0);
      headerWidth = comp.getPreferredSize().width;

      // Scans every row of column i and keeps the widest rendered cell in cellWidth, which is
      // reset to 0 for each column.
      for(int j = 0; j < table.getRowCount(); j ++)
      {
        // Uses the default renderer registered for the model's column class, so the measured width
        // matches how the cell will actually be drawn.
        cell = table.getDefaultRenderer(model.getColumnClass(i)).getTableCellRendererComponent(table,
                                                                                               table.getValueAt(j, i), 
                                                                                               false,
                                                                                               false,
                                                                                               0, 
                                                                                               i);
        int w = cell.getPreferredSize().width; 
        if(cellWidth < w) 
          cellWidth = w;
      }
      
      // The column takes whichever is wider, the header or the widest cell; for example, a header
      // of 60 and a cell of 110 give a width of 110.
      column.setPreferredWidth(Math.max(headerWidth, cellWidth)); 
      // ensure that the table can't be edited by the user
      column.setCellEditor(new StringTableEditor());
      // The sum of all column widths becomes the viewport width, so the table is shown without
      // horizontal squeezing.
      total += column.getPreferredWidth();
    }
    // set the size of the table so that a scroll bar appears 
    table.setPreferredScrollableViewportSize(new Dimension(total, table.getRowCount() * height));
     
    // Wrapping the table in a scroll pane is what makes the column header appear and lets long
    // lists scroll.
    JScrollPane scrollPane = new JScrollPane(table);
    return scrollPane;
  }
  
  
  /**
   * @see blackboard.installer.ui.UIPage#display()
   */
  public int display()
  {
    // Must run before anything is added, because it resets _action and empties the shared canvas.
    initialize();
    
    _layout = new GridBagLayout();
    _constraints = new GridBagConstraints();
    
    int rowCount = 0;
    
    // When there is no page text, the description row is skipped and the first content row becomes
    // row 0.
    String body = Strings.getPageText(_pageId);  
    if (null != body)
    {
      // Each rowCount++ puts the next component on the next grid row in a single column.
      setConstraints(rowCount++, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
      _constraints.insets = new Insets(5, 0, 20, 40);
      JLabel description = new JLabel("<html>" + body.replace("\n", "<br>") + "</html>");
      _layout.setConstraints(description, _constraints);
      _canvas.add(description);
    }
    
    // A missing installation type is treated as a full install, which leads to the clean-install
    // label below.
    String installType = Installer.getIfInstantiated("bbinstaller.installation.type");
    if (null == installType)
    {
      // Assume this is a full install 
      installType = "installer.installoption.full.install";
    }
    
    // Only these four types compare the existing configuration with the new settings; every other
    // value falls through to the installation branch.
    if (installType.equals("installer.installoption.license") || 
        installType.equals("installer.installoption.reconfigure") ||
        installType.equals("installer.installoption.update.appserver") || 
        installType.equals("installer.installoption.update.convert"))
    {
      // this is a reconfiguration so get the current settings and compare 
      // them to the new settings, building a list of the differences 
      String filename = Installer.getProperty("bbconfig.basedir");
      // The configuration path is built as basedir/config/bb-config.properties using the platform
      // separator.
      filename += File.separator + "config" + File.separator + "bb-config.properties";
      
      try
      {
        // Loading the file can throw IOException; the catch block then logs it and the page keeps
        // only the rows added before the failure.
        Properties bbconfig = new Properties(filename); 
        // Each returned entry is used as a property key and looked up both in the existing file
        // and in the installer properties.
        List<String> differences = Installer.compareProperties(bbconfig);
        
        JLabel changes = null;
        boolean haveChanges = false;
        
        if (0 < differences.size())
        {
          haveChanges = true;
          
          changes = new JLabel(Strings.getString("installer.install.update"));
          setConstraints(rowCount++, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
          _constraints.insets = new Insets(0, 0, 10, 0);
          _layout.setConstraints(changes, _constraints);
          _canvas.add(changes);
          
          // Add the differences in a table to the page 
          String data[][] = new String[differences.size()][3];
          String header[] = {Strings.getString("installer.summary.property"), 
                             Strings.getString("installer.summary.current"), 
                             Strings.getString("installer.summary.new")};
          String prop;
          for(int i=0; i < differences.size(); i ++)
          {
            prop = differences.get(i);
            // Row layout matches the header: the key, then its current value, then its new value.
            data[i] = new String[] { prop, bbconfig.getProperty(prop), Installer.getProperty(prop) };
          }
          
          JScrollPane scrollPane = createPropertiesTable(data, header);
          setConstraints(rowCount++, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
          _constraints.insets = new Insets(0, 0, 20, 0);
          _layout.setConstraints(scrollPane, _constraints);
          _canvas.add(scrollPane);
        }
        
        LicenseFileValidator lfv = new LicenseFileValidator();
        LicenseManager currentLicense = lfv.getCurrentLicense();
        LicenseManager newLicense = lfv.getNewLicense();
        
        
        // if any components are added or removed, display them 
        Vector<String> addedComponents = lfv.getComponentDowngrades(newLicense, 
                                                                    currentLicense);
        // This is the same call with its arguments swapped; the previous result fills the added
        // column and this one fills the removed column.
        Vector<String> removedComponents = lfv.getComponentDowngrades(currentLicense, 
                                                                      newLicense);
        
        // The license table is shown when either list is non-empty and, like the property table,
        // it sets haveChanges.
        if ((0 < removedComponents.size()) ||
            (0 < addedComponents.size()))
        {
          haveChanges = true;
          changes = new JLabel(Strings.getString("installer.changes.to.license"));
          setConstraints(rowCount++, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
          _constraints.insets = new Insets(0, 0, 10, 0);
          _layout.setConstraints(changes, _constraints);
          _canvas.add(changes);
          
          // The row count is the longer of the two lists; for example, 3 added and 1 removed give
          // 3 rows, with the removed column blank in the last two.
          String data[][] = new String[Math.max(addedComponents.size(), removedComponents.size())][2];
          String header[] = {Strings.getString("installer.summary.added.components"), 
                             Strings.getString("installer.summary.removed.components")};
          for (int i = 0; (i < addedComponents.size()) || (i < removedComponents.size()); i++)
          {
            // Empty strings pad the shorter list so that every row has exactly two cells.
            String added = "";
            String removed = "";
            if (i < addedComponents.size())
            {
              added = addedComponents.get(i);
            }
            
            if (i < removedComponents.size())
            {
              removed = removedComponents.get(i);
            }
            
            data[i] = new String[] { added, removed };
          }
          
          JScrollPane scrollPane = createPropertiesTable(data, header);
          setConstraints(rowCount++, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
          _constraints.insets = new Insets(0, 0, 20, 0);
          _layout.setConstraints(scrollPane, _constraints);
          _canvas.add(scrollPane);
        }
        
        // The no-changes label appears only when neither the property table nor the license table
        // was added.
        if (!haveChanges)
        {
          changes = new JLabel(Strings.getString("installer.install.nochanges"));
          setConstraints(rowCount++, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
          _constraints.insets = new Insets(0, 0, 20, 0);
          _layout.setConstraints(changes, _constraints);
          _canvas.add(changes);
        }
      }
      catch (IOException ioe)
      {
        Installer.logger().error(ioe);
        Installer.logger().warning(Strings.getString("installer.error.getting.bbconfig"));
      }
    }
    else // This is an installation 
    {
      // The clean-install text is the default, and it also remains when the type is unrecognized,
      // after a warning is logged.
      String text = Strings.getString("installer.install.clean.install");
      if (installType.equals("installer.installoption.uninstall") || 
          installType.equals("installer.installoption.uninstall.app"))
      {
        text = Strings.getString("installer.install.uninstall");
      }
      else if (installType.equals("installer.installoption.report"))
      {
        text = Strings.getString("installer.install.report");
      }
      else if (installType.equals("installer.installoption.appserver"))
      {
        text = Strings.getString("installer.install.install.appserver");
      }
      else if (!installType.equals("installer.installoption.full.install"))
      {
          Installer.logger().warning(Strings.formatString("installer.unknown.installation.type", installType));
      }
      
      JLabel changes = new JLabel(text);
      setConstraints(rowCount++, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER);
      _constraints.insets = new Insets(0, 0, 20, 0);
      _layout.setConstraints(changes, _constraints);
      _canvas.add(changes);
    }
    
    // The layout is set after the components are added, and those components already had their
    // constraints registered with _layout.
    _canvas.setLayout(_layout);
    run();
    // Returns whichever workflow code the pressed button stored, since run() exits only once
    // _action is no longer WORKFLOW_NONE.
    return _action;
  }
  
  /**
   * Insets are not reset here, so each caller sets them afterwards.
   */
  private void setConstraints(int row, int column, int width, int height, int fill, int anchor)
  {
    // Only grid position, span, fill and anchor are set here, so the insets left over from the
    // previous row stay in place until the caller replaces them.
    _constraints.gridx = column;
    _constraints.gridy = row;
    _constraints.gridwidth = width;
    _constraints.gridheight = height;
    _constraints.fill = fill;
    _constraints.anchor = anchor;
  }
}
