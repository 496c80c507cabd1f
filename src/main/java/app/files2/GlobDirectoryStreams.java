/*
 * Lists only the entries of dir whose names match the glob, for example "*.txt"; the caller must
 * close the stream.
 */
package app.files2;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class GlobDirectoryStreams {

  public static  DirectoryStream newDirectoryStream(Path dir, String glob) throws IOException {
    return Files.newDirectoryStream(dir, glob);
  }
}
