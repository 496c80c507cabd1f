/*
 * Writes each line to the file as UTF-8 text, ending it with the platform line separator, through
 * Files.write, and applies the given open options.
 */
package app.nio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;

public abstract class LineListWriters {

    public static Path writeLines(Path path, Iterable<? extends CharSequence> lines,
                                  OpenOption[] options) throws IOException {
        return Files.write(path, lines, options);
    }

}
