/* Stand-in for the platform's native file reader library, read here with java.nio. */
package exa.io2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.file.OpenOption;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** Opens a file for reading (DirectIO is taken as a hint only: a stream of any buffer size reads through the system cache). */
public class FileByteReader {
    private final String path;
    private final EnumSet<Access> access;

    public FileByteReader(String path, EnumSet<Access> access) throws IOException {
        this.path = path;
        this.access = access;
        if (!java.nio.file.Files.isReadable(Paths.get(path))) {
            throw new java.io.FileNotFoundException(path);
        }
    }

    public InputStream stream() throws IOException {
        List<OpenOption> options = new ArrayList<OpenOption>();
        options.add(StandardOpenOption.READ);
        return Channels.newInputStream(java.nio.channels.FileChannel.open(Paths.get(path), options.toArray(new OpenOption[0])));
    }
}
