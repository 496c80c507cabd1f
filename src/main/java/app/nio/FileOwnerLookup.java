/*
 * Returns a file's owner as a UserPrincipal through Files.getOwner, and the link options decide
 * whether symbolic links are followed.
 */
package app.nio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;

public abstract class FileOwnerLookup {

    public static UserPrincipal getOwner(Path path, LinkOption[] options) throws IOException {
        return Files.getOwner(path, options);
    }

}
