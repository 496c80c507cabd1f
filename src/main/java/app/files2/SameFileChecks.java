/*
 * Tells whether both paths locate the same file; equal paths return true without touching the file
 * system.
 */
package app.files2;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class SameFileChecks {
  public static boolean isSameFile(final Path path, final Path path2) throws IOException {
    return Files.isSameFile(path, path2);
  }
}
