package blackboard.installer.file;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Implementation of FileEntry that represents a File in a jar or other
 * ZIP file.
 */

public class ZipFileEntry implements FileEntry
{

  ZipFile _zipFile;
  /**
   * Entry name inside the archive; children are built by appending "/" and a name to it.
   */
  String _path;

  public ZipFileEntry(ZipFile zipFile, String path)
  {
    _zipFile = zipFile;
    _path = path;
  }

  /**
   * Returns an InputStream for the raw file data represented by the
   * FileEntry object.
   */

   public InputStream getInputStream() throws IOException
   {
     // The entry is looked up by name again on every call; no ZipEntry is kept.
     ZipEntry ze = _zipFile.getEntry(_path);
     return _zipFile.getInputStream(ze);
   }

   /**
    * Returns a FileEntry object for a FileEntry object at the given
    * path.  Returns null if no such path exists.
    */
   public FileEntry getFileEntry(String fileName)
   {
     //Strip off leading slash(es); ZipFile.getEntry() does not do this for us.  :-(

     while(fileName.startsWith("/")) {
      fileName = fileName.substring(1);
     }

     // Example: _path "META-INF" or "META-INF/" and fileName "/x.xml" give "META-INF/x.xml".
     String newPath = _path.endsWith("/") ? _path + fileName : _path + "/" + fileName;

     // Null when the archive holds no entry of exactly that name.
     if (null != _zipFile.getEntry(newPath))
     {
       return new ZipFileEntry(_zipFile, newPath);
     }
     else
     {
       return null;
     }
   }

}
