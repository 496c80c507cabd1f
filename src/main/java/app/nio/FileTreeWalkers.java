package app.nio;

import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class FileTreeWalkers {

    public static Path walkTree(Path start, FileVisitor<? super Path> visitor) {
        try {
            // Links are not followed, and start is returned. IOException from the walk or the
            // visitor escapes undeclared.
            return Files.walkFileTree(start, visitor);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows the checked exception as is, without wrapping or declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
