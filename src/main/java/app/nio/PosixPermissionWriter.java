/*
 * Replaces a file's POSIX permission set with the given one through Files.setPosixFilePermissions,
 * and file systems without POSIX attributes raise UnsupportedOperationException.
 */
package app.nio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

public abstract class PosixPermissionWriter {

    public static Path setPermissions(Path path, Set<PosixFilePermission> perms) throws IOException {
        return Files.setPosixFilePermissions(path, perms);
    }
}
