/*
 * Keeps a cache from module name to its loaded definition and resolves modules on demand.
 * resolveBatch walks a module's imports depth first, so each imported module is loaded and
 * deployed before the module that imports it is deployed. initClassLoader builds the container
 * class loader and makes it both the thread's context loader and the loader that property editors
 * are looked up through. newNamespace gives each namespace this container and its own
 * LocalObjectServer naming context.
 */
package com.sun.jme.toolkit.bootstrap;

import com.sun.jme.toolkit.naming.LocalObjectServer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class BareContainer extends DeployerManager {
    private static final org.apache.log4j.Logger LOGGER = org.apache.log4j.Logger.getLogger(BareContainer.class);

    /**
     * Module definitions keyed by module name; findObjectDefinition and resolve read it, and
     * resolve fills it.
     */
    protected Map<String, Module> objectDefinitions =
            new HashMap<String, Module>();

    public void setModulesDir(File modulesDir) {
        this.modulesDir = modulesDir;
    }

    public void setModulesDirs(File[] modulesDirs) {
        this.modulesDirs = modulesDirs;
    }

    public void initClassLoader(ClassLoader classLoader) {
        // The given loader becomes the parent of the container loader.
        containerClassLoader = new ContainerClassLoader(classLoader);

        // Property editors are looked up through the container class loader.
        PropertyEditorManager pem = new PropertyEditorManager();
        pem.setClassLoader(containerClassLoader);
        pem.create();
        // Code that loads classes through the thread context loader then also sees the module
        // classpath entries.
        Thread.currentThread().setContextClassLoader(containerClassLoader);
        // Static and shared by every BasicObjectConfiguration, so the latest call sets the editor
        // manager for all of them.
        BasicObjectConfiguration.setPropertyEditorManager(pem);
    }

    public Namespace newNamespace() {
        Namespace namespace = new Namespace();
        namespace.setContainer(this);
        namespace.setNamingContext(new LocalObjectServer());
        return namespace;
    }

    public Module findObjectDefinition(String path) {
        // Returns null for a module that has not been resolved yet.
        return (Module) objectDefinitions.get(path);
    }
    
    /**
     * Returns the module's own name plus the names of all modules it imports, directly or
     * transitively.
     */
    public Set<String> resolveBatch(String moduleName)
        throws IOException
    {
        HashSet<String> set = new HashSet<String>();
        resolve(moduleName, set);
        return set;
    }

    private void resolve(String moduleName, Set<String> resolved)
        throws IOException
    {
        Module object = objectDefinitions.get(moduleName);
        // A module already in the cache is only recorded as resolved; it is not loaded or deployed
        // again.
        if (object == null) {
            File directory = moduleFile(moduleName);
            Directory dir = new Directory();
            dir.initImports(directory);
            addModuleClasspath(directory);
            // The entry is cached before the imports are walked, which is what ends import cycles:
            // with A importing B and B importing A, resolving A caches A, recurses into B, and B's
            // recursion into A finds A cached and stops.
            objectDefinitions.put(moduleName, dir);
            List importedModules = dir.getImportedModules();
            if (importedModules != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Module " + moduleName + " requires modules " +
                            importedModules);
                }
                for (Iterator i = importedModules.iterator(); i.hasNext();) {
                    String importedModuleName = (String) i.next();
                    if (!resolved.contains(importedModuleName)) {
                        resolve(importedModuleName, resolved);
                    }
                }
            }
            // Runs only after every import has been resolved, so imported modules are deployed
            // first.
            deployDirectory(directory, null, null, dir);
        }
        // Added after deployment, so a module still being resolved up the call stack is not yet in
        // the set.
        resolved.add(moduleName);
    }
}
