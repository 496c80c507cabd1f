/*
 * Builds a NoSuchFileException carrying the file, other file and reason strings, without throwing
 * it.
 */
package app.files2;

import java.nio.file.NoSuchFileException;

public abstract class NoSuchFileExceptions {

  public static NoSuchFileException newNoSuchFileException( String file,  String other,  String reason) {
    return new NoSuchFileException(file, other, reason);
  }
}
