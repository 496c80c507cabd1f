/*
 * Returns a lazy stream of the paths under a start path, down to maxDepth levels, for which the
 * matcher accepts the path together with its basic attributes. The caller should close the stream
 * after use.
 */
package app.nio;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

public abstract class FileFinders {

    public static Stream<Path> find(
        Path start, int maxDepth, BiPredicate<Path, BasicFileAttributes> matcher,
        FileVisitOption[] options
    ) throws IOException {
        return Files.find(start, maxDepth, matcher, options);
    }

}
