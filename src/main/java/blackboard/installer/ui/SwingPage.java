package blackboard.installer.ui;

import blackboard.installer.Installer;
import blackboard.installer.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * All installer pages should extend a class derived from this class
 */

public class SwingPage
  implements ActionListener
{
  protected static Color BACKGROUND_COLOR = Color.WHITE;
  protected static Color FOREGROUND_COLOR = Color.BLACK;
  protected static Color LEFTPANEL_COLOR = new Color(101, 101, 101);
  protected static Color ADORNMENT_COLOR = new Color(204, 153, 51);

  /**
   * Shared by every page: WORKFLOW_NONE means no button has been pressed yet. initialize() resets
   * it, actionPerformed() sets one of the other Workflow codes, and run() waits until it leaves
   * WORKFLOW_NONE.
   */
  protected static volatile int _action = Workflow.WORKFLOW_NONE;
  protected String _pageId = null;
  protected static JPanel _canvas = null;
  /**
   * Set after the first centring, so later pages keep any position the user moved the window to.
   */
  protected static boolean _moved = false;
  
  /**
   * All components are static, so every page reuses one frame and one set of buttons. Button
   * states set by one page persist until another page changes them.
   */
  private static ImageIcon _appIcon = null;
  private static JButton _back = null;
  private static JButton _cancel = null;
  private static JFrame _frame = null;
  private static JPanel _leftPanel = null;
  private static JButton _next = null;
  private static JPanel _panel = null;
  private static ImageIcon _welcomeIcon = null;

  
  
  /**
   * Handles the action on a button
   * 
   * @param e Action event
   */
  public void actionPerformed(ActionEvent e)
  {
    // map the button command to the action code returned to the workflow
    String command = e.getActionCommand();
    // Commands are compared with the button labels. A JButton with no explicit action command
    // reports its text, so renaming a button changes the code it produces. Any other text only
    // logs a warning and leaves _action at WORKFLOW_NONE.
    if (command.equals(Strings.getString("installer.workflow.backward")))
      _action = Workflow.WORKFLOW_PREV;
    else if (command.equals(Strings.getString("installer.workflow.cancel")))
      _action = Workflow.WORKFLOW_CANCEL;
    else if (command.equals(Strings.getString("installer.workflow.done")))
      _action = Workflow.WORKFLOW_DONE;
    else if (command.equals(Strings.getString("installer.workflow.forward")))
      _action = Workflow.WORKFLOW_NEXT;
    else
      Installer.logger().warning(Strings.formatString("installer.unknown.event", 
                                                      command));
  }
  
  
  /**
   * Enables or disables the <b>Back</b> button 
   * 
   * @param enable Boolean flag indicating whether to enable the button 
   */
  protected void enableBackButton(boolean enable)
  {
    _back.setEnabled(enable);
  }
  
  
  /**
   * Hide or shows the <b>Back</b> button 
   * 
   * @param show Boolean flag indicating whether to show the button 
   */
  protected void showBackButton(boolean show)
  {
    _back.setVisible(show);
  }
  
  
  /**
   * Enables or disables the <b>Cancel</b> button 
   * 
   * @param enable Boolean flag indicating whether to enable the button 
   */
  protected void enableCancelButton(boolean enable)
  {
    _cancel.setEnabled(enable);
  }
  
  
  /**
   * Hide or shows the <b>Cancel</b> button 
   * 
   * @param show Boolean flag indicating whether to show the button 
   */
  protected void showCancelButton(boolean show)
  {
    _cancel.setVisible(show);
  }
  
  
  /**
   * Enables or disables the <b>Next</b> button 
   * 
   * @param enable Boolean flag indicating whether to enable the button 
   */
  protected void enableNextButton(boolean enable)
  {
    _next.setEnabled(enable);
  }
  
  
/**
   * Renames the <b>Next</b> button 
   * @param text The text to rename the button to 
   */
  protected void renameNextButton(String text)
  {
    _next.setText(text);
  }
  
  
  /** 
   * Initializes the UI components that are common to all pages 
   */
  public void initialize()
  {
    // Cleared before anything else so run() waits for a fresh button press on this page.
    _action = Workflow.WORKFLOW_NONE;
    
    // Make sure the look and feel is set for the page 
    setLookAndFeel();
    
    // If a canvas exists, rather than re-creating it, just delete any 
    // components on it and reset the size to force everything to be redrawn
    if (null != _canvas)
    {
      // Old page content is dropped even when the frame is reused; each page adds its own
      // components after initialize().
      _canvas.removeAll();
      Dimension d = _canvas.getSize();
      _canvas.setSize(0, 0);
      _canvas.setSize(d);
    }
    
    // try to avoid re-creating components if they already exist  
    if (null != _frame)
      return;
    
    // first create the canvas then the button bar 
    _canvas = new JPanel();
    _canvas.setBackground(BACKGROUND_COLOR);
    
    _back = new JButton(Strings.getString("installer.workflow.backward"));
    _back.addActionListener(this);
    
    _cancel = new JButton(Strings.getString("installer.workflow.cancel"));
    _cancel.addActionListener(this);
    
    _next = new JButton(Strings.getString("installer.workflow.forward"));
    _next.addActionListener(this);
    
    // Must follow button creation: layout() places _canvas and the three buttons, so they cannot
    // be null here.
    layout();
    
    // create a frame to hold the canvas & button bar  
    _frame = new JFrame(Strings.formatString("installer.installer.title", 
                                             Installer.getIfInstantiated("bbconfig.version.number")));
    // Closing the window ends the JVM instead of setting _action, so run() never sees a close.
    _frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    _frame.getContentPane().add(_panel);
    
    // set the application icon on the frame 
    try
    {
      // Cached after the first successful read. If the read throws, the frame keeps its default
      // icon.
      if (null == _appIcon)
        _appIcon = new ImageIcon(Installer.archiver().getEntryBytes("icon.gif"));
      _frame.setIconImage(_appIcon.getImage());
    }
    catch (IOException ioe)
    {
      // ignore 
    }
    
    // disable resizing of the main window 
    _frame.setResizable(false);
  }
  
  
  /**
   * Layout the components in the panel
   */
  public void layout()
  {
    // One layout instance serves both _panel and rightPanel. Constraints are stored per component,
    // and setConstraints() copies gbc, so changing gbc afterwards leaves components already added
    // unchanged.
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    
    _panel = new JPanel(gbl);
    _panel.setBackground(BACKGROUND_COLOR);
    
    _leftPanel = new JPanel();
    _leftPanel.setBackground(LEFTPANEL_COLOR);
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.VERTICAL;
    gbc.gridheight = GridBagConstraints.REMAINDER;
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    gbc.insets = new Insets(0, 0, 0, 10);
    gbc.weightx = 0.0;
    gbc.weighty = 1;
    gbl.setConstraints(_leftPanel, gbc);
    _panel.add(_leftPanel);
    
    JPanel rightPanel = new JPanel(gbl);
    rightPanel.setBackground(BACKGROUND_COLOR);
    gbc.anchor = GridBagConstraints.NORTHEAST;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridheight = GridBagConstraints.REMAINDER;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.insets = new Insets(10, 10, 0, 10);
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbl.setConstraints(rightPanel, gbc);
    _panel.add(rightPanel);
    
    gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHEAST;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridheight = GridBagConstraints.RELATIVE;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.insets = new Insets(0, 10, 0, 0);
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbl.setConstraints(_canvas, gbc); 
    rightPanel.add(_canvas);
    
    gbc.anchor = GridBagConstraints.EAST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridheight = GridBagConstraints.RELATIVE;
    gbc.gridwidth = 1;
    gbc.insets = new Insets(0, 0, 10, 0);
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbl.setConstraints(_cancel, gbc);
    rightPanel.add(_cancel);
    
    // The 20-pixel left gap separates Back from Cancel; Back and Next sit together.
    gbc.insets = new Insets(0, 20, 10, 0);
    gbl.setConstraints(_back, gbc);
    rightPanel.add(_back);
    
    gbc.insets = new Insets(0, 0, 10, 0);
    gbl.setConstraints(_next, gbc);
    rightPanel.add(_next);
  }
  
  
  /**
   * All subclasses are must perform initialization required for the page and 
   * then call this method at some point during its initialization 
   */
  public void run()
  {
    // Rebuilds the left panel before pack() so the page list and its minimum height count in the
    // frame size.
    updateWorkflow(Installer.workflow().getPages());

    // show the frame and wait until a button has been pressed 
    _frame.pack();
    if (!_moved)
    {
      _frame.setLocationRelativeTo(null);
      _moved = true;
    }
    
    // setting this here ensures that if a you use an active list 
    // box anywhere on the page, the next button will not become 
    // active by default if the active list box has focus 
    setInitialFocus();
    
    // make the frame visible 
    _frame.setVisible(true);
    
    // Polls every 100 ms. This must not run on the event dispatch thread, because the button
    // handler that ends the loop runs there.
    while (Workflow.WORKFLOW_NONE == _action)
    {
      try
      { 
        Thread.sleep(100);
      }
      catch (InterruptedException ie)
      {
        // ignore the exception and just keep looping 
      }
    }
  }
  
  
  /** 
   * This method is provided so that the initial focus can be set on 
   * a control other than the Next button, if the page chooses to do so.
   * By default, the Next button will have initial focus on each panel 
   * This method is called before the frame is made visible in the 
   * run method. 
   */
  protected void setInitialFocus()
  {
    _next.requestFocusInWindow();
  }
  
  
  /** 
   * Sets up the list of pages in the workflow in the order they will
   * be displayed and highlights the current page
   *  
   * @param entries List of strings containing the page ids  
   */
  public void updateWorkflow(List<String> entries)
  {
    // Remove all entries from the left panel and reset its size so it 
    // will be redrawn 
    _leftPanel.removeAll();
    
    // Reset the size of the left panel so that it is force to redraw 
    // because of the modifications to the page names
    Dimension d = _leftPanel.getSize();
    _leftPanel.setSize(0, 0);
    _leftPanel.setSize(d);
    
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    _leftPanel.setLayout(gbl);
    
    // add the logo 
    gbc.anchor = GridBagConstraints.NORTH;
    // The logo takes row 0; each workflow entry increments gridy, so entries fill rows 1 to n.
    gbc.gridy = 0;
    gbc.insets = new Insets(0, 0, 20, 0);
    gbc.weightx = 1.0;
    gbc.weighty = 0.0;
    JLabel icon = getBbIcon();
    gbl.setConstraints(icon, gbc);
    _leftPanel.add(icon);
    
    // add labels for each page in the workflow 
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = new Insets(0, 0, 0, 0);
    gbc.weighty = 0;
    Iterator<String> iter = entries.iterator();
    while (iter.hasNext())
    {
      String entry = iter.next();
      gbc.gridy++;
      
      // add a space at the beginning and end of the label to make it 
      // line up with the box placed around the current page 
      JLabel label = new JLabel("  " + Strings.getPageTitle(entry) + "  ");
      
      // create a border that makes all inactive pages consume the 
      // same amount of space as the active page
      Border border = new EmptyBorder(2, 2, 2, 2);
      label.setBackground(LEFTPANEL_COLOR);
      label.setForeground(BACKGROUND_COLOR);

      // if this entry is the current page, then make the background 
      // white and place a border in the adornment color around it 
      if (entry.equals(_pageId))
      {
        label.setBackground(BACKGROUND_COLOR);
        label.setForeground(FOREGROUND_COLOR);
        border = BorderFactory.createLineBorder(ADORNMENT_COLOR, 2);
      }
      
      label.setBorder(border); 
      label.setOpaque(true);
      gbl.setConstraints(label, gbc);
      _leftPanel.add(label);
    }
    
    // add a component at the end of the list that will consume 
    // any extra space.  This will make the entries in the list 
    // stay together rather than being spread out vertically 
    gbc.weighty = 1.0;
    JLabel label = new JLabel(" ");
    gbl.setConstraints(label, gbc);
    _leftPanel.add(label);
    
    // Packs now so the panel height can be measured.
    _frame.pack();
    
    // if the left panel is too small, give it a minimum height 
    if (450 > _leftPanel.getHeight())
      _leftPanel.setPreferredSize(new Dimension(_leftPanel.getWidth(), 450));
  }
  
  
  /**
   * Gets the icon to be displayed on the welcome page
   *  
   * @return JLabel containing the icon to be displayed 
   */
  protected JLabel getBbIcon()
  {
    // A new label on every call, because _leftPanel.removeAll() drops the old one. The image is
    // read once and cached. On IOException the label stays empty.
    JLabel welcome = new JLabel("");
    welcome.setVerticalAlignment(SwingConstants.TOP);
    try
    {
      if (null == _welcomeIcon)
        _welcomeIcon = new ImageIcon(Installer.archiver().getEntryBytes("bb-85x85.gif"));
      welcome.setIcon(_welcomeIcon);  
    }
    catch (IOException ioe)
    {
      // ignore
    }
    return welcome;
  }
  
  
  /**
   * Sets the look and feel of the application
   */
  protected void setLookAndFeel()
  {
    try
    {
      // Runs on every initialize(). If both attempts fail, the current look and feel stays.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } 
    catch (Exception ex) 
    { 
      try
      {
        // couldn't set look and feel to the system look and feel, try 
        // the Java look and feel 
        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
      }
      catch (Exception ex2)
      {  
        // just use the default look and feel
      }
    }
    // Affects only frames created afterwards. The first initialize() calls this before it creates
    // _frame.
    JFrame.setDefaultLookAndFeelDecorated(true);
  }


  /**
   * @see blackboard.installer.ui.UIPage#setVisible(boolean)
   */
  public void setVisible(boolean visible)
  {
    _frame.setVisible(visible);
  }
  
  
  /**
   * Returns the page id
   * 
   * @return the page id
   */
  public String pageId()
  {
    return _pageId;
  }
}
