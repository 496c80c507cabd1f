/*
 * Returns a lazy stream of every path in the tree under start, which Files.walk visits depth-first
 * with the given visit options.
 */
package app.nio;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public abstract class FileWalkers {

    public static Stream<Path> walk(Path start, FileVisitOption[] options) throws IOException {
        return Files.walk(start, options);
    }

}
