package app.nio;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public abstract class DirectoryLists {

    public static Stream<Path> list(Path path) {
        try {
            // Not recursive. The stream holds the directory open until closed, and IOException
            // escapes undeclared.
            return  Files.list(path);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows the checked exception as is, without wrapping or declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
