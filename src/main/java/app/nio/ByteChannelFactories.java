/*
 * Opens a SeekableByteChannel through Files.newByteChannel and passes it a set of open options and
 * the file attributes to apply if the call creates the file, while IOException propagates.
 */
package app.nio;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.Set;

public abstract class ByteChannelFactories {

    public static SeekableByteChannel open(
        Path path, Set<? extends OpenOption> options,
        FileAttribute[] attrs
    ) throws IOException {
        return Files.newByteChannel(path, options, attrs);
    }

}
