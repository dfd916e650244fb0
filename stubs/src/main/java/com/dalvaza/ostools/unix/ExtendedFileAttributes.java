/* Stand-in for the platform's OS tools library (extended attributes), read here with java.nio. */
package com.dalvaza.ostools.unix;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.util.ArrayList;
import java.util.List;

/** Lists the user extended attributes of a file. */
public class ExtendedFileAttributes {
    /** Names and values, one after the other ("user." names); an empty array where the filesystem has none. */
    public static String[] list(String path) throws IOException {
        UserDefinedFileAttributeView view = Files.getFileAttributeView(Paths.get(path), UserDefinedFileAttributeView.class);
        List<String> out = new ArrayList<String>();
        if (view != null) {
            for (String name : view.list()) {
                ByteBuffer buf = ByteBuffer.allocate(view.size(name));
                view.read(name, buf);
                buf.flip();
                out.add("user." + name);
                out.add(StandardCharsets.UTF_8.decode(buf).toString());
            }
        }
        return out.toArray(new String[0]);
    }
}
