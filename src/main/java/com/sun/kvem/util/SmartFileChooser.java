package com.sun.kvem.util;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * A file chooser that opens in the given folder when it is there, else in the user's home.
 */
public class SmartFileChooser extends JFileChooser {

    public SmartFileChooser(String directory) {
        super(directory != null && new File(directory).isDirectory() ? directory : null);
    }
}
