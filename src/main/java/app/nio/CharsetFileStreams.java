/*
 * Returns a lazily read Stream of a file's lines decoded with the given charset, and the caller
 * should close it so the file is released.
 */
package app.nio;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public abstract class CharsetFileStreams {

    public static Stream<String> lines(Path path, Charset charset) throws IOException {
        return Files.lines(path, charset);
    }

}
