/*
 * Creates a hard link at the link path to an existing file through Files.createLink and returns
 * the link path.
 */
package app.nio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class FileLinks {

    public static Path createLink(Path link, Path existing) throws IOException {
        return Files.createLink(link, existing);
    }
}
