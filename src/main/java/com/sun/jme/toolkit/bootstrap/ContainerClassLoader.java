/*
 * URL class loader that starts with no URLs and grows as modules are added. addModuleClasspath
 * adds, for one module directory, the entries that DirectoryListUtils lists from its "code"
 * subdirectory and then the "conf" subdirectory itself. addFile adds a single file. As with any
 * URLClassLoader, lookups go to the parent loader first.
 */
package com.sun.jme.toolkit.bootstrap;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ContainerClassLoader
    extends URLClassLoader
{
    private static final org.apache.log4j.Logger LOGGER =
        org.apache.log4j.Logger.getLogger(ContainerClassLoader.class);

    public ContainerClassLoader(ClassLoader parentClassLoader) {
        super(new URL[0], parentClassLoader);
    }

    void addModuleClasspath(File moduleDirectory) throws MalformedURLException
    {
        List<URL> urls = new ArrayList<URL>();
        addModuleCodeToClasspath(urls, moduleDirectory);
        // Conf is added after code, and URLs are searched in the order they were added, so entries
        // from code are found first.
        addModuleConfToClasspath(urls, moduleDirectory);

        // Code and conf are now added to the urls list. Let's add them
        // all in one shot.
        for (URL url : urls) {
            LOGGER.debug("Adding to classpath: " + url);
            addURL(url);
        }
    }

    static void addModuleConfToClasspath(List<URL> urls, File moduleDirectory)
        throws MalformedURLException
    {
        File confDirectory = new File(moduleDirectory, "conf");
        // A missing or non-directory conf adds nothing.
        if (confDirectory.exists() && confDirectory.isDirectory()) {
            urls.add(confDirectory.toURI().toURL());
        }
    }

    public void addFile(File file) {
        try {
            addURL(file.toURI().toURL());
        } catch (MalformedURLException e) {
            // A file whose URL cannot be formed is logged and skipped instead of thrown.
            LOGGER.error("Cannot add file" + file, e);
        }
    }

    static void addModuleCodeToClasspath(List<URL> urls, File moduleDirectory)
        throws MalformedURLException
    {
        File codeDirectory = new File(moduleDirectory, "code");
        // A module without a code directory adds no code entries.
        if (codeDirectory.exists() && codeDirectory.isDirectory()) {
            DirectoryListUtils.appendAllFilesInDirectory(urls, codeDirectory);
        }
    }
}
