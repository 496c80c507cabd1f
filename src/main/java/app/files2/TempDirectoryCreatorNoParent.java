/*
 * Creates a new directory in the default temporary-file directory, with a name that starts with
 * prefix.
 */
package app.files2;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

public abstract class TempDirectoryCreatorNoParent {

  public static  Path createTempDirectory(String prefix, FileAttribute[] attrs) throws IOException {
    return Files.createTempDirectory(prefix, attrs);
  }
}
