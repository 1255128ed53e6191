package com.sun.kvem.environment;

import java.io.File;

/**
 * The folders of the toolkit installation, below the system property toolkit.home. HOME and LIB
 * end with a separator, so that relative paths can be appended to them.
 */
public class ToolkitDirs {
    public static final String HOME = System.getProperty("toolkit.home", ".") + File.separator;
    public static final String LIB = HOME + "lib" + File.separator;
    public static final String APPS = HOME + "apps";
    public static final String APPDB = HOME + "appdb";
}
