/*
 * Returns a lazy depth-first stream of the paths under start, limited to maxDepth levels, so a
 * maxDepth of 0 yields only the start path itself.
 */
package app.nio;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public abstract class FileWalks {

    public static Stream<Path> walkDepth(
        Path start, int maxDepth,
        FileVisitOption[] options
    ) throws IOException {
        return Files.walk(start, maxDepth, options);
    }

}
