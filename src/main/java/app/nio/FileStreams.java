package app.nio;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Helper methods for basic file access.
 */
public abstract class FileStreams {

    public static Stream<String> lines(Path path) {
        try {
            // The stream holds the file open until closed and decodes UTF-8. IOException escapes
            // undeclared.
            return Files.lines(path);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows the checked exception as is, without wrapping or declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
