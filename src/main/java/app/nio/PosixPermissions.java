/*
 * Reads a file's POSIX permissions as a set through Files.getPosixFilePermissions, and the link
 * options decide whether a symbolic link is followed.
 */
package app.nio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

public abstract class PosixPermissions {

    public static Set<PosixFilePermission> getPermissions(Path path, LinkOption[] options) throws IOException {
        return Files.getPosixFilePermissions(path, options);
    }
}
