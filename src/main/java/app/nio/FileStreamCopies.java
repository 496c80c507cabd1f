/*
 * Copies all bytes of a file to an output stream through Files.copy and returns the number of
 * bytes copied.
 */
package app.nio;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class FileStreamCopies {

    public static long copyTo(Path path, OutputStream output) throws IOException {
        return Files.copy(path, output);
    }
}
