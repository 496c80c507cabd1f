package app.nio;

import java.nio.file.Files;
import java.nio.file.Path;

public abstract class ContentTypes {

    public static String detectContentType(Path path) {
        try {
            // Returns null when no detector recognizes the type. IOException escapes undeclared.
            return Files.probeContentType(path);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows the checked exception as is, without wrapping or declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
