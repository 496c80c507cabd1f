/*
 * Opens path for reading through Files.newInputStream; the caller owns and must close the returned
 * stream.
 */
package app.files2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;

public abstract class FileInputStreams {

  public static  InputStream newInputStream(Path path, OpenOption[] options) throws IOException {
    return Files.newInputStream(path, options);
  }
}
