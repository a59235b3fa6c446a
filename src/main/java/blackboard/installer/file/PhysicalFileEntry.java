package blackboard.installer.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of FileEntry that represents a File on the file system.
 */

public class PhysicalFileEntry implements FileEntry
{

  /**
   * File this entry wraps; children are resolved relative to it.
   */
  File _file;

  public PhysicalFileEntry(File file)
  {
    _file = file;
  }

  /**
   * Returns an InputStream for the raw file data represented by the
   * FileEntry object.
   */

   public InputStream getInputStream() throws IOException
   {
     return new FileInputStream(_file);
   }

   /**
    * Returns a FileEntry object for a FileEntry specified by the fileName
    * argument.  For example, if a FileEntry is for the file "/home/foo"
    * and the fileName argument is ".bash_profile", then a FileEntry for
    * "/home/foo/.bash_profile" will be returned.  Returns null if no
    * such file exists.
    */
   public FileEntry getFileEntry(String fileName)
   {
     //Strip off leading slash(es); new File() does not do this for us.  :-(

     while(fileName.startsWith("/")) {
       // Example: "//lib/a.jar" becomes "lib/a.jar" and is resolved under _file.
       fileName = fileName.substring(1);
     }

     File newFile = new File(_file, fileName);
     // A missing child gives null rather than an entry, so callers must check for null before use.
     if (newFile.exists())
     {
       return new PhysicalFileEntry(newFile);
     }
     else
     {
       return null;
     }
   }

}
