/*
 * Builds the preferences file the VM starts with. start reads the default file and overlays the
 * current JVM system properties whose names begin with the configured prefix. It then writes the
 * result to the updated file and passes that file's path to the launcher as -Xprefs:<path>. All
 * four setters must be called before start; stop does nothing.
 */
package com.sun.jme.emulator.cldc;

import com.sun.jme.toolkit.vm.Launcher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public final class JwcPropertiesConfigurator {
    private Launcher vm;
    private File defaultJwcPropertiesFile;
    private File updatedJwcPropertiesFile;
    private String runtimePropertiesPrefix;

    public void setVm(Launcher vm) {
        this.vm = vm;
    }

    public void setDefaultJwcPropertiesFile(File defaultJwcPropertiesFile) {
        this.defaultJwcPropertiesFile = defaultJwcPropertiesFile;
    }

    public void setUpdatedJwcPropertiesFile(File updatedJwcPropertiesFile) {
        this.updatedJwcPropertiesFile = updatedJwcPropertiesFile;
    }

    public void setRuntimePropertiesPrefix(String runtimePropertiesPrefix) {
        this.runtimePropertiesPrefix = runtimePropertiesPrefix;
    }

    public void start() throws IOException {
        JwcProperties jwcProperties = JwcPropertiesConfigurator.loadProperties(defaultJwcPropertiesFile);
        // Reads the system properties at call time, so -D options given to this JVM override the
        // file's defaults.
        jwcProperties.mergeProperties(System.getProperties(), runtimePropertiesPrefix);
        JwcPropertiesConfigurator.saveProperties(updatedJwcPropertiesFile, jwcProperties);

        vm.appendArgument("-Xprefs:" + updatedJwcPropertiesFile.getAbsolutePath());
    }

    public void stop() {
        // do nothing
    }

    private static JwcProperties loadProperties(File file) throws IOException {
        // The reader is closed in finally even when parsing throws.
        BufferedReader reader = new BufferedReader(new FileReader(file));
        JwcProperties properties = new JwcProperties();
        try {
            properties.load(reader);
        } finally {
            reader.close();
        }
        return properties;
    }

    private static void saveProperties(File file, JwcProperties properties) throws IOException {
        // FileWriter replaces any existing content; closing in finally flushes the buffered
        // output.
        PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
        try {
            properties.save(writer);
        } finally {
            writer.close();
        }
    }
}
