/*
 * Sets a file's owner to the given UserPrincipal through Files.setOwner and returns the path.
 */
package app.nio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;

public abstract class FileOwners {

    public static Path setOwner(Path path, UserPrincipal owner) throws IOException {
        return Files.setOwner(path, owner);
    }


}
