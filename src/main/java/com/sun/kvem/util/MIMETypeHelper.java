/*
 * Looks up the MIME type for a file extension in a MIME.properties table, read once on first
 * lookup through a class loader built over the toolkit library directory; the method is
 * synchronized because it shares this table.
 */
package com.sun.kvem.util;

import com.sun.kvem.environment.ToolkitDirs;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class MIMETypeHelper {
    private static final Logger LOGGER = Logger.getLogger(MIMETypeHelper.class);
    private static Properties mimeTypes;
    public synchronized static String getMIMEType(String extension) {
        try {
            // The table is assigned before loading, so after a failed load later calls find it
            // non-null and never retry; unknown extensions then get an empty string.
            if (mimeTypes == null) {
                mimeTypes = new Properties();
                ClassLoader loader = createClassLoader(new String[] {ToolkitDirs.LIB});
                try (java.io.InputStream table = loader.getResourceAsStream("MIME.properties")) {
                    if (table == null) {
                        throw new IOException("MIME.properties");
                    }
                    mimeTypes.load(table);
                } finally {
                    // Closed even if loading throws, since the loader is built only for this one
                    // read.
                    if (loader instanceof URLClassLoader) {
                        ((URLClassLoader) loader).close();
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.error("MIME resource file not found", e);
        }
        return mimeTypes.getProperty(extension, "");
    }

    public static ClassLoader createClassLoader(String[] paths) {
        List list = new ArrayList();

        for (String path : paths) {
            File file = new File(path);

            try {
                list.add(file.toURI().toURL());
            } catch (MalformedURLException e) {
                // Skip paths that cannot be turned into a URL
                System.err.println("Cannot convert " + file + " to a URL");
            }
        }

        // The loader gets the default parent, which is searched before these directories.
        return new URLClassLoader((URL[]) list.toArray(new URL[list.size()]));
    }
}
