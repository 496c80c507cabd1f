/*
 * Writes a byte array to a path with the given open options through Files.write, then returns that
 * same path.
 */
package app.nio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;

public abstract class ByteWriters {

    public static Path writeBytes(Path path, byte[] bytes, OpenOption[] options) throws IOException {
        return Files.write(path, bytes, options);
    }

}
