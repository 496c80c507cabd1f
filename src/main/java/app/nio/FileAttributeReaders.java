/*
 * Reads one named file attribute as an Object through Files.getAttribute, and the link options
 * decide whether symbolic links are followed.
 */
package app.nio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

public abstract class FileAttributeReaders {

    public static Object getAttribute(Path path, String attribute, LinkOption[] options)
        throws IOException {
        return Files.getAttribute(path, attribute, options);
    }

}
