/*
 * Copies source to target via Files.copy and returns target; IOException escapes undeclared
 * through SneakyThrows.
 */
package app.files2;

import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.SneakyThrows;

public abstract class FileCopier {

  @SneakyThrows
  public static Path copy(Path source, Path target, CopyOption[] options) {
    return Files.copy(source, target, options);
  }
}
