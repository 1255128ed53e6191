package com.sun.jme.toolkit.util.io;

import com.sun.kvem.environment.ToolkitDirs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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

    /**
     * The list of files with each made absolute, for example "a.jar:lib" in /home/x gives
     * "/home/x/a.jar:/home/x/lib" (the path separator of this system between them).
     */
    public static String normalizeFileListString(String files) {
        StringBuilder list = new StringBuilder();
        for (String file : files.split(File.pathSeparator)) {
            if (file.length() > 0) {
                if (list.length() > 0) {
                    list.append(File.pathSeparator);
                }
                list.append(new File(file).getAbsolutePath());
            }
        }
        return list.toString();
    }

    /**
     * Copies the directory's files and folders into another, which is made if missing.
     *
     * @param overwrite whether files already in the target are replaced
     */
    public static void copyDirectory(File from, File to, boolean overwrite) throws IOException {
        File[] children = from.listFiles();
        if (children == null) {
            throw new FileNotFoundException("No directory " + from);
        }
        to.mkdirs();
        for (File child : children) {
            File target = new File(to, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, target, overwrite);
            } else if (overwrite || !target.exists()) {
                Files.copy(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
