/*
 * Sets one named file attribute to the given value through Files.setAttribute and returns the
 * path, and the link options govern symbolic link handling.
 */
package app.nio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

public abstract class FileAttributes {

    public static Path setAttribute(
        Path path, String attribute, Object value, LinkOption[] options
    ) throws IOException {
        return Files.setAttribute(path, attribute, value, options);
    }


}
