/*
 * Opens a stream over a directory's entries; SneakyThrows lets IOException escape undeclared, and
 * the caller must close the stream.
 */
package app.files2;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.SneakyThrows;

public abstract class DirectoryStreams {

  @SneakyThrows
  public static DirectoryStream newDirectoryStream(Path dir) {
    return Files.newDirectoryStream(dir);
  }
}
