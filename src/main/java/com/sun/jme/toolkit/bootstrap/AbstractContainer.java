package com.sun.jme.toolkit.bootstrap;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * Abstract, top-level container.
 */
public abstract class AbstractContainer
    extends BareContainer
{
    protected ContainerListener containerListener;

    /**
     * The returned value becomes the process exit status when the container is started through
     * Container.main.
     */
    public abstract int run(String[] args) throws Exception;

    public void setContainerListener(ContainerListener containerListener)
    {
        this.containerListener = containerListener;
    }

    protected static final String SYSTEM_PROPERTIES_PROPERTY =
        "system.properties";

    /**
     * Adds the content of properties prespecified in property system.properties
     * to properties specified as an argument object.
     * 
     * @param properties system properties
     * @throws IOException in case of IO problems closing or opening files
     */
    protected void readSystemProperties(Properties properties)
        throws IOException
    {
        String systemProperties = System.getProperty(SYSTEM_PROPERTIES_PROPERTY);
        // When system.properties is unset, the given properties are left untouched.
        if (systemProperties == null) {
            return;
        }
        List listOfPropertiesNames = StringUtils.parseList(systemProperties);
        FileUtils.mergeProperties(properties, listOfPropertiesNames);
    }

    protected static final String MODULES_DIR_PROPERTY = "modules.dir";

    /**
     * Gets modules dir as a system property value.
     *
     * @return modules dir
     */
    protected static File modulesDirectory()
    {
        return new File(StringUtils.mandatorySystemPropertyValue(
            MODULES_DIR_PROPERTY));
    }

    protected static final String MODULES_DIRS_PROPERTY = "modules.dirs";

    /**
     * Gets an optional list of directories as a system property value.
     *
     * @return all modules directories
     */
    protected static File[] modulesDirectories()
    {
        String value = System.getProperty(MODULES_DIRS_PROPERTY);
        if (value == null) {
            // Returns null rather than an empty array when modules.dirs is not set.
            return null;
        }
        List dirList = StringUtils.parseList(value);
        // One File per list entry, in the order the list was given.
        File[] dirFiles = new File[dirList.size()];
        for (int i = 0; i < dirFiles.length; i++) {
            dirFiles[i] = new File((String) dirList.get(i));
        }
        return dirFiles;
    }
}
