/*
 * Opens a BufferedWriter that encodes as UTF-8 on a path with the given open options through
 * Files.newBufferedWriter, while IOException propagates.
 */
package app.nio;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;

public abstract class LineWriters {

    public static BufferedWriter openWriter(
        Path path,
        OpenOption[] options
    ) throws IOException {
        return Files.newBufferedWriter(path, options);
    }

}
