/*
 * Creates a new empty file inside dir named from prefix, a generated part and suffix; a null
 * suffix means ".tmp".
 */
package app.files2;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

public abstract class TempFileCreator {

  public static Path createTempFile(Path dir, String prefix, String suffix, FileAttribute[] attrs) throws IOException {
    return Files.createTempFile(dir, prefix, suffix, attrs);
  }
}
