/*
 * Reads a group of file attributes, named by the attributes string, into a map through
 * Files.readAttributes, and the link options decide whether symbolic links are followed.
 */
package app.nio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Map;

public abstract class FileAttributeMaps {

    public static Map<String, Object> readAttributes(
        Path path, String attributes, LinkOption[] options
    ) throws IOException {
        return Files.readAttributes(path, attributes, options);
    }

}
