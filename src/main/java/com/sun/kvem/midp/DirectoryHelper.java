package com.sun.kvem.midp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies and deletes folders, telling a listener of each file it does, until it is interrupted.
 */
public class DirectoryHelper {

    /**
     * Told of the progress of a copy or a deletion.
     */
    public interface ProgressListener {
        void updateProgress(ProgressData progressData);
    }

    /**
     * The file done last, and the bytes and files done so far.
     */
    public static class ProgressData {
        private String currentFile;
        private long bytes;
        private long filesCount;

        public String getCurrentFile() {
            return currentFile;
        }

        public long getBytes() {
            return bytes;
        }

        public long getFilesCount() {
            return filesCount;
        }
    }

    private ProgressListener listener;
    private volatile boolean interrupted;
    private ProgressData progress;

    public void registerProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void interrupt() {
        interrupted = true;
    }

    /**
     * @return the bytes of the files under the folder, or -1 when it is no folder
     */
    public long getDirSize(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return -1;
        }
        long size = 0;
        for (File file : files) {
            size += file.isDirectory() ? Math.max(0, getDirSize(file.getPath())) : file.length();
        }
        return size;
    }

    /**
     * @return the files and folders under the folder, or -1 when it is no folder
     */
    public long getFilesCount(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return -1;
        }
        long count = files.length;
        for (File file : files) {
            if (file.isDirectory()) {
                count += Math.max(0, getFilesCount(file.getPath()));
            }
        }
        return count;
    }

    /**
     * Copies what the source folder holds into the target folder.
     *
     * @return false when interrupted
     */
    public boolean copyDir(String source, String target) throws IOException {
        interrupted = false;
        progress = new ProgressData();
        return copy(new File(source), new File(target));
    }

    private boolean copy(File source, File target) throws IOException {
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Cannot create " + target);
        }
        File[] files = source.listFiles();
        if (files == null) {
            throw new IOException("Cannot read " + source);
        }
        for (File file : files) {
            if (interrupted) {
                return false;
            }
            File copy = new File(target, file.getName());
            if (file.isDirectory()) {
                if (!copy(file, copy)) {
                    return false;
                }
            } else {
                InputStream in = new FileInputStream(file);
                OutputStream out;
                try {
                    out = new FileOutputStream(copy);
                } catch (IOException e) {
                    in.close();
                    throw e;
                }
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                        progress.bytes += n;
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }
            done(file);
        }
        return true;
    }

    /**
     * Deletes the folder and all it holds.
     *
     * @return false when interrupted
     */
    public boolean deleteDir(String dir) throws IOException {
        interrupted = false;
        progress = new ProgressData();
        return delete(new File(dir));
    }

    private boolean delete(File dir) throws IOException {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (interrupted || (files[i].isDirectory() && !delete(files[i]))) {
                return false;
            }
            if (files[i].exists() && !files[i].delete()) {
                throw new IOException("Cannot delete " + files[i]);
            }
            done(files[i]);
        }
        if (!dir.delete()) {
            throw new IOException("Cannot delete " + dir);
        }
        return true;
    }

    private void done(File file) {
        progress.currentFile = file.getPath();
        progress.filesCount++;
        if (listener != null) {
            listener.updateProgress(progress);
        }
    }
}
