/*
 * Opens a SeekableByteChannel on a path with the given open options through Files.newByteChannel,
 * and lets IOException propagate.
 */
package app.nio;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;

public abstract class ByteChannels {

    public static SeekableByteChannel open(Path path, OpenOption[] options) throws IOException {
        return Files.newByteChannel(path, options);
    }

}
