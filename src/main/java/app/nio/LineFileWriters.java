/*
 * Writes each character sequence in lines as one line of text, encoded with the given charset,
 * through Files.write with the given open options, then returns the path.
 */
package app.nio;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;

public abstract class LineFileWriters {

    public static Path writeLines(Path path, Iterable<? extends CharSequence> lines,
                                  Charset cs,
                                  OpenOption[] options) throws IOException {
        return Files.write(path, lines, cs, options);
    }

}
