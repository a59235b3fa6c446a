package blackboard.installer.file;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a File on the file system or in a jar file or other archive.
 */

public interface FileEntry
{

  /**
   * Returns an InputStream for the raw file data represented by the
   * FileEntry object.
   */

  public InputStream getInputStream() throws IOException;

  /**
   * Returns a FileEntry object for a FileEntry object specified by the fileName
   * argument.
   */

  public FileEntry getFileEntry(String fileName);


}
