package quicktime.std.movies.media;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import quicktime.QTException;
import quicktime.util.QTHandle;

/**
 * Stand-in (stubs/) for QuickTime for Java's DataRef: where a movie's data comes from. Here the
 * data is read at once: a file:// URL from the (percent-decoded) path after "file://", any other
 * URL (http://, ...) with java.net.URL, or the bytes of a handle with their MIME type. Data that
 * cannot be read fails with a QTException (code -43) that names it.
 */
public class DataRef {
    private static final int TIMEOUT = 10000;
    private final String description;
    private final byte[] data;

    public DataRef(String url) throws QTException {
        description = url;
        try {
            if (url.startsWith("file://")) {
                String path = URLDecoder.decode(url.substring(7).replace("+", "%2B"), StandardCharsets.UTF_8);
                data = Files.readAllBytes(Path.of(path));
            } else {
                URLConnection connection = new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                try (InputStream in = connection.getInputStream()) {
                    data = in.readAllBytes();
                }
            }
        } catch (NoSuchFileException e) {
            throw new QTException(-43, "file not found: " + e.getFile() + " (" + url + ")");
        } catch (IOException | RuntimeException e) {
            throw new QTException(-43, "cannot read " + url + ": " + e);
        }
    }

    public DataRef(QTHandle handle, int type, String mime) throws QTException {
        data = handle.getBytes();
        description = data.length + " bytes of " + mime;
    }

    /** The stand-in's own accessor, for Movie: the bytes read. */
    public byte[] getData() {
        return data;
    }

    public String toString() {
        return description;
    }
}
