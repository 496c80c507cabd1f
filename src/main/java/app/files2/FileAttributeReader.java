/*
 * Reads a path's bulk attributes of type clazz via Files.readAttributes; linkOptions control
 * whether symbolic links are followed, and SneakyThrows rethrows IOException undeclared.
 */
package app.files2;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import lombok.SneakyThrows;

public abstract class FileAttributeReader {

  @SneakyThrows
  public static  BasicFileAttributes readAttributes(final Path path, final Class clazz, final LinkOption[] linkOptions) {
    return Files.readAttributes(path, clazz, linkOptions);
  }
}
