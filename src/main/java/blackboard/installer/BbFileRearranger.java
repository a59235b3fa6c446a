/*
 * Moves files under a Blackboard base directory into newer places: the vi tree from docs into
 * content, and each login.jsp found one level below webapps/login into a custom folder. The
 * constructor fixes the base path and rearrange runs both moves in order.
 */
package blackboard.installer;

import java.io.File;
import java.io.IOException;

public class BbFileRearranger
{
  /** Base Directory */
  private String      _bbDir       = null;
  /** Object for destination path */
  private File        _destination = null;

  public BbFileRearranger(String destination)
  {
    _destination = new File(destination);
    // Backslashes become forward slashes so the child paths below resolve alike on Windows and
    // Unix.
    _bbDir = _destination.getAbsolutePath().replace('\\', '/');
  }

  public void rearrange() throws IOException
  {
    moveDocsToContent();
    moveCustomLoginPages();
  }
  
  public void moveDocsToContent() throws IOException
  {
    File origDir = new File(_bbDir, "docs/vi");
    File destDir = new File(_bbDir, "content/vi");
    
    SystemUtil.moveFilesNonOverwriting(origDir, destDir);
  }
  
  public void moveCustomLoginPages() throws IOException
  {
    File dir = new File(_bbDir, "webapps/login");
    
    File[] children = dir.listFiles();
    // listFiles returns null when webapps/login is missing or unreadable; the loop then does
    // nothing.
    for (File child : null == children ? new File[0] : children)
    {
      if (child.isDirectory())
      {
        File[] subChildren = child.listFiles();
        for (File subChild : null == subChildren ? new File[0] : subChildren)
        {
          if (subChild.getName().equals("login.jsp"))
          {
            // For example webapps/login/foo/login.jsp goes to webapps/login/custom/foo/login.jsp.
            SystemUtil.moveFilesNonOverwriting(subChild, new File(dir, "custom/" + child.getName() + "/login.jsp"));
          }
        }
        
        // Delete it post the migration
        child.delete();
      }
    }
  }

}
