package com.sun.jme.toolkit.util.io;

import com.sun.kvem.environment.ToolkitDirs;

import java.io.File;
import java.util.Arrays;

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

    /**
     * The API jars that devices run against: the jar files in the toolkit's lib folder, by name.
     */
    public static File[] getAPIFiles() {
        File[] jars = new File(ToolkitDirs.LIB).listFiles(new java.io.FileFilter() {
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".jar");
            }
        });
        if (jars == null) {
            return new File[0];
        }
        Arrays.sort(jars);
        return jars;
    }
}
