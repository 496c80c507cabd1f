/*
 * Deletes path if present, returning true when deleted and false when absent.
 */
package app.files2;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.SneakyThrows;

public abstract class FileDeleter {

  @SneakyThrows
  public static boolean deleteIfExists(Path path) {
    return Files.deleteIfExists(path);
  }
}
