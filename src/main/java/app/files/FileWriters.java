/*
 * Opens a BufferedWriter on a path that encodes with the given charset and uses the given open
 * options through Files.newBufferedWriter, and lets IOException propagate to the caller.
 */
package app.files;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;

public abstract class FileWriters {

    public static BufferedWriter openWriter(Path path, Charset charset, OpenOption[] options) throws IOException {
        return Files.newBufferedWriter(path, charset, options);
    }

}
