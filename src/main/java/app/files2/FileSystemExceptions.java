/*
 * Builds a FileSystemException from one file string, without throwing it.
 */
package app.files2;

import java.nio.file.FileSystemException;

public abstract class FileSystemExceptions {

  public static FileSystemException newFileSystemException( String msg) {
    return new FileSystemException(msg);
  }
}
