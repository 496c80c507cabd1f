/*
 * Copies all bytes from an input stream into a target file through Files.copy, honoring copy
 * options such as REPLACE_EXISTING, and returns how many bytes were written.
 */
package app.nio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Helper methods for stream copies.
 */
public abstract class StreamCopies {

    public static long copyFrom(InputStream input, Path target, CopyOption[] options) throws IOException {
        return Files.copy(input, target, options);
    }

}
