/*
 * Creates a new empty directory inside dir whose generated name starts with prefix, and returns
 * its path.
 */
package app.files2;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

public abstract class TempDirectoryCreator {

  public static  Path createTempDirectory(Path dir, String prefix, FileAttribute[] attrs) throws IOException {
    return Files.createTempDirectory(dir, prefix, attrs);
  }
}
