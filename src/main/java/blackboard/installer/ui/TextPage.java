package blackboard.installer.ui;

import blackboard.installer.Installer;
import blackboard.installer.Strings;

import java.util.List;

/**
 * A base UIPage implementation for the text version of the installer.
 */
public class TextPage implements UIPage
{
  private String _pageId = null;
  
  public TextPage(String page)
  {
    _pageId = page;
  }
  
  public void setVisible(boolean visible) { }
  
  public String pageId()
  {
    return _pageId;
  }
  
  /**
   * Prints the page title and body, then returns WORKFLOW_NONE so the caller applies its default
   * rules.
   */
  public int display()
  {
    String body = Strings.getPageText(_pageId);
    List<String> pages = Installer.workflow().getPages();
    String title = "==== " + Strings.getPageTitle(_pageId);
    // Pages in the workflow list get a "page i of n" header, with i counted from 1; other pages
    // get only the title.
    if(!pages.contains(_pageId))
      System.out.println(title);
    else
    {
      scrollPage();
      int i = pages.indexOf(_pageId) + 1;
      System.out.println(Strings.formatString("installer.page.header", i, pages.size(), title));
    }
    scrollPage();
    System.out.println(body);
    System.out.println();
    System.out.println();
    
    return Workflow.WORKFLOW_NONE;   // Use default rules
  }
  
  /**
   * Pushes earlier output up with 10 blank lines.
   */
  protected void scrollPage()
  {
    for(int i = 0; i < 10; i++)
      System.out.println();
  }
}
