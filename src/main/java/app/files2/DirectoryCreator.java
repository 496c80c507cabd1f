/*
 * Delegates to Files.createDirectories, creating the directory plus any missing parents; a
 * directory that already exists causes no error.
 */
package app.files2;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

public abstract class DirectoryCreator {

  public static  Path createDirectories(Path dir, FileAttribute[] attrs) throws IOException {
    return Files.createDirectories(dir, attrs);
  }
}
