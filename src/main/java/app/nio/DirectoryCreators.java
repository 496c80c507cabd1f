/*
 * Creates a single directory with the given initial attributes through Files.createDirectory and
 * returns its path, while IOException propagates.
 */
package app.nio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

public abstract class DirectoryCreators {

    public static Path createDirectory(Path dir, FileAttribute[] attrs) throws IOException {
        return Files.createDirectory(dir, attrs);
    }

}
