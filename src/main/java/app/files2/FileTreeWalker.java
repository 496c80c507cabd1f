/*
 * Walks the tree under start via Files.walkFileTree, calling visitor down to maxDepth levels; a
 * maxDepth of 0 visits only start.
 */
package app.files2;

import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import lombok.SneakyThrows;

public abstract class FileTreeWalker {

    @SneakyThrows
    public static Path walkFileTree( final Path start, final Set options, final int maxDepth, final FileVisitor visitor) {
        return Files.walkFileTree(start, options, maxDepth, visitor);
    }
}
