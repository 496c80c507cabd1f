/*
 * Builds a FileSystemException naming the file, the other file and the reason, without throwing
 * it.
 */
package app.files2;

import java.nio.file.FileSystemException;

public abstract class FileSystemExceptionFactory {

  public static FileSystemException newFileSystemException( String file,  String other,  String reason) {
    return new FileSystemException(file, other, reason);
  }
}
