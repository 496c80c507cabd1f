/*
 * Opens a BufferedReader on a file that decodes with the given charset by delegating to
 * Files.newBufferedReader, and lets any IOException reach the caller.
 */
package app.files;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class FileReaders {

    public static BufferedReader openReader(Path path, Charset charset) throws IOException {
        return Files.newBufferedReader(path, charset);
    }

}
