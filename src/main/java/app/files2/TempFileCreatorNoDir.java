/*
 * Creates a new empty file in the default temporary-file directory; a null suffix gives ".tmp".
 */
package app.files2;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

public abstract class TempFileCreatorNoDir {

  public static Path createTempFile(String prefix, String suffix, FileAttribute[] attrs) throws IOException {
    return Files.createTempFile(prefix, suffix, attrs);
  }
}
