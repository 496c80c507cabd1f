package app.nio;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public abstract class FileLines {

    public static List<String> readLines(Path path) {
        try {
            // Reads the whole file as UTF-8. The undeclared IOException must be caught as
            // Exception.
            return Files.readAllLines(path);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows the checked exception as is, without wrapping or declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
