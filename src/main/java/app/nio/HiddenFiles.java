package app.nio;

import java.nio.file.Files;
import java.nio.file.Path;

public abstract class HiddenFiles {

    public static boolean isHidden(Path path) {
        try {
            // What counts as hidden depends on the platform, e.g. a leading dot on Unix.
            // IOException escapes undeclared.
            return Files.isHidden(path);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows the checked exception as is, without wrapping or declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
