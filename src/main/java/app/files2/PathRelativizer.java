/*
 * Computes the path from base to absTargetFile; for example, /a against /a/b.txt gives b.txt.
 */
package app.files2;

import java.nio.file.Path;

public abstract class PathRelativizer {

  public static Path relativize(Path base, Path absTargetFile) {
    return base.relativize(absTargetFile);
  }
}
