package com.sun.jme.toolkit.environment;

import java.io.File;

/**
 * Where the toolkit keeps its files in the user's home: the folder of the toolkits, in it the
 * folder of this release, and in that the work directory with one folder per device.
 */
public class WorkdirHelper {
    private String toolkitsDirectory;
    private String releaseDirectory;
    private String workDirectory;

    public void setToolkitsDirectory(String toolkitsDirectory) {
        this.toolkitsDirectory = toolkitsDirectory;
    }

    public String getToolkitsDirectory() {
        return toolkitsDirectory;
    }

    public void setReleaseDirectory(String releaseDirectory) {
        this.releaseDirectory = releaseDirectory;
    }

    public String getReleaseDirectory() {
        return releaseDirectory;
    }

    public void setWorkDirectory(String workDirectory) {
        this.workDirectory = workDirectory;
    }

    public String getWorkDirectory() {
        return workDirectory;
    }

    /**
     * The folder of this release, for the resources of the runtime.
     */
    public File releaseDirectory() {
        return new File(new File(System.getProperty("user.home"), toolkitsDirectory), releaseDirectory);
    }

    public File workDirectory() {
        return new File(releaseDirectory(), workDirectory);
    }

    /**
     * The folder of the device with that name.
     */
    public File deviceWorkDirectory(String deviceName) {
        return new File(workDirectory(), deviceName);
    }
}
