package com.sun.jme.toolkit.util.io;

import java.io.File;

/**
 * File helpers of the toolkit.
 */
public class FileUtils {
    /**
     * Deletes the file, or the directory with everything in it.
     *
     * @return true if nothing is left
     */
    public static boolean deleteDir(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
