/*
 * Builds a FileSystemLoopException for the given file, without throwing it.
 */
package app.files2;

import java.nio.file.FileSystemLoopException;

public abstract class FileSystemLoopExceptions {

  public static FileSystemLoopException newFileSystemLoopException( String file) {
    return new FileSystemLoopException(file);
  }
}
