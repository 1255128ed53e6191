package com.sun.kvem.fileconnection;

import com.sun.kvem.util.ToolkitResources;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Asks the user the name of a new root until it is one no root has and a folder can take.
 */
public class RootMountName {
    private final JFrame parent;
    private final FileConnEventGenPanel panel;
    private final File rootDir;
    private final File unmountedDir;

    public RootMountName(JFrame parent, FileConnEventGenPanel panel, File rootDir, File unmountedDir) {
        this.parent = parent;
        this.panel = panel;
        this.rootDir = rootDir;
        this.unmountedDir = unmountedDir;
    }

    /**
     * @return the name, or null when the user cancels
     */
    public String getNewRootName() {
        return getNewRootName("");
    }

    /**
     * @param proposed the name the dialog shows first
     * @return the name, or null when the user cancels
     */
    public String getNewRootName(String proposed) {
        String name = proposed;
        while (true) {
            name = (String) JOptionPane.showInputDialog(parent, ToolkitResources.getString("FILE_CONN.ROOT_NAME"),
                    ToolkitResources.getString("FILE_CONN.MOUNT"), JOptionPane.QUESTION_MESSAGE, null, null, name);
            if (name == null) {
                return null;
            }
            name = name.trim();
            String error = null;
            if (name.isEmpty() || !name.matches("[^/\\\\:*?\"<>|]+") || name.equals(".") || name.equals("..")) {
                error = "FILE_CONN.BAD_ROOT_NAME";
            } else if (panel.isMountedRoot(name) || panel.isUnmountedRoot(name)
                    || new File(rootDir, name).exists() || new File(unmountedDir, name).exists()) {
                error = "FILE_CONN.ROOT_EXISTS";
            }
            if (error == null) {
                return name;
            }
            JOptionPane.showMessageDialog(parent, ToolkitResources.getString(error) + " " + name,
                    ToolkitResources.getString("FILE_CONN.MOUNT"), JOptionPane.ERROR_MESSAGE);
        }
    }
}
