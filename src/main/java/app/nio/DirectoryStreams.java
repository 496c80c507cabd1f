/*
 * Opens a DirectoryStream over a directory's entries that yields only the entries the filter
 * accepts, and the caller must close the stream.
 */
package app.nio;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class DirectoryStreams {

    public static DirectoryStream<Path> openStream(Path path, DirectoryStream.Filter<Path> filter) throws IOException {
        return Files.newDirectoryStream(path, filter);
    }
}
