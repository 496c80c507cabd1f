package app.files;

import java.nio.file.Files;
import java.nio.file.Path;

public abstract class FileSizes {

    public static long size(Path path) {
        try {
            return Files.size(path);
        } catch (Throwable e) {
            // The throw keyword only satisfies the compiler, since rethrow never returns. Callers
            // must catch Exception, because catching IOException here does not compile.
            throw rethrow(e);
        }
    }

    // Rethrows the checked exception as is, without wrapping or declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
