/*
 * Opens path for writing via Files.newOutputStream; with empty options the file is created, or an
 * existing one is truncated.
 */
package app.files2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;

public abstract class FileOutputStreams {

  public static  OutputStream newOutputStream(Path path, OpenOption[] options) throws IOException {
    return Files.newOutputStream(path, options);
  }
}
