package com.sun.jme.toolkit.environment;

import java.io.File;

/**
 * Where the toolkit keeps its files: the work directory, with one folder per device, and the
 * release directory the toolkit is installed in.
 */
public class WorkdirHelper {
    private File workDirectory;
    private File releaseDirectory;

    public void setWorkDirectory(File workDirectory) {
        this.workDirectory = workDirectory;
    }

    public void setReleaseDirectory(File releaseDirectory) {
        this.releaseDirectory = releaseDirectory;
    }

    public File workDirectory() {
        return workDirectory;
    }

    /**
     * The folder of the device with that name.
     */
    public File deviceWorkDirectory(String deviceName) {
        return new File(workDirectory, deviceName);
    }

    public File releaseDirectory() {
        return releaseDirectory;
    }
}
