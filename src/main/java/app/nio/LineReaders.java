package app.nio;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class LineReaders {

    public static BufferedReader openReader(Path path) {
        try {
            // Decodes UTF-8 strictly. The caller closes the reader, and IOException escapes
            // undeclared.
            return Files.newBufferedReader(path);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows the checked exception as is, without wrapping or declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
