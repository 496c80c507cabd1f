/*
 * Creates a new empty file with the given attributes through Files.createFile, which fails with an
 * IOException if the file already exists, and returns its path.
 */
package app.nio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

public abstract class FileCreators {

    public static Path createFile(Path path, FileAttribute[] attrs) throws IOException {
        return Files.createFile(path, attrs);
    }
}
