/*
 * Builds a NoSuchFileException without throwing it, and the given string becomes the exception's
 * file value.
 */
package app.nio;

import java.nio.file.NoSuchFileException;

public abstract class MissingFiles {

    public static NoSuchFileException createNoSuchFileException(String message) {
        return new NoSuchFileException(message);
    }


}
