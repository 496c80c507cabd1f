/*
 * Sets a file's last-modified time through Files.setLastModifiedTime and returns the path, while
 * IOException propagates to the caller.
 */
package app.nio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

public abstract class FileTimes {

    public static Path setLastModified(Path path, FileTime time) throws IOException {
        return Files.setLastModifiedTime(path, time);
    }

}
