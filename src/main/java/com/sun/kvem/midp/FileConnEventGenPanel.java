package com.sun.kvem.midp;

import com.sun.jme.emulator.events.spi.EventManagerSpi;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The device's side of the file connection panel: the roots of the device's file system are the
 * folders of its root folder, the unmounted ones those of the unmounted folder. Mounting moves a
 * folder (or makes a new one) into the root folder and tells the device (system event 6000),
 * unmounting moves it out (6001); the panel answers the root's name for the event.
 */
public class FileConnEventGenPanel {
    private static final int ROOT_MOUNTED = 6000;
    private static final int ROOT_UNMOUNTED = 6001;

    private File rootDir;
    private File unmountedRootDir;
    private String inherentRoot;
    private EventManagerSpi eventManager;

    public void setRootDir(File rootDir) {
        this.rootDir = rootDir;
    }

    public void setUnmountedRootDir(File unmountedRootDir) {
        this.unmountedRootDir = unmountedRootDir;
    }

    /**
     * The root the device always has, which cannot be unmounted.
     */
    public void setInherentRoot(String inherentRoot) {
        this.inherentRoot = inherentRoot;
    }

    public void setEventManager(EventManagerSpi eventManager) {
        this.eventManager = eventManager;
    }

    public void create() {
        new File(rootDir, inherentRoot).mkdirs();
        unmountedRootDir.mkdirs();
    }

    public Collection getMountedRootsList() {
        return roots(rootDir);
    }

    public Collection getUnmountedRootsList() {
        return roots(unmountedRootDir);
    }

    private static List<String> roots(File dir) {
        List<String> roots = new ArrayList<String>();
        File[] folders = dir.listFiles();
        if (folders != null) {
            Arrays.sort(folders);
            for (File folder : folders) {
                if (folder.isDirectory()) {
                    roots.add(folder.getName() + "/");
                }
            }
        }
        return roots;
    }

    public String getRootDir() {
        return rootDir.getPath();
    }

    public String getUnmountedRootDir() {
        return unmountedRootDir.getPath();
    }

    public String getInherentRoot() {
        return inherentRoot;
    }

    public void mountFS(String root) {
        File unmounted = new File(unmountedRootDir, root);
        File mounted = new File(rootDir, root);
        if (!unmounted.renameTo(mounted)) {
            mounted.mkdirs();
        }
        eventManager.injectSystemEvent(ROOT_MOUNTED);
    }

    public void unmountFS(String root) {
        if (!new File(rootDir, root).renameTo(new File(unmountedRootDir, root))) {
            return;
        }
        eventManager.injectSystemEvent(ROOT_UNMOUNTED);
    }

    /**
     * The folder of an unmounted root is gone (the panel deleted it); nothing is left to do.
     */
    public void deleteUnmountedFS(String root) {
    }
}
