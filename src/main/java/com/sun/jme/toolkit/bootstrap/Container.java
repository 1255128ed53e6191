package com.sun.jme.toolkit.bootstrap;

import com.sun.jme.toolkit.naming.LocalObjectServer;

import org.apache.log4j.Logger;

/**
 * A basic container that stays in the memory as long as it is not
 * explicitly destroyed.
 */
public class Container
    extends AbstractContainer
{
    private static final org.apache.log4j.Logger LOGGER =
            org.apache.log4j.Logger.getLogger(Container.class);

    public static void main(String[] args) throws Exception {
        try {
            AbstractContainer container = new Container();
            // Files listed in system.properties are merged into the JVM properties first, so
            // modules.dir and modules.dirs may come from those files.
            container.readSystemProperties(System.getProperties());
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("System properties: " + System.getProperties());
            }
            container.setModulesDirs(modulesDirectories());
            container.setModulesDir(modulesDirectory());
            container.initClassLoader(Thread.currentThread().
                    getContextClassLoader());

            // The process ends with the status returned by the namespace.
            System.exit(container.run(args));
        } catch (Exception e) {
            LOGGER.fatal(e, e);
            System.exit(1);
        } catch (NoClassDefFoundError e) {
            LOGGER.fatal(e, e);
            System.exit(1);
        }
    }

    @Override
    public int run(String[] args) throws Exception {
        MainNamespace namespace = newMainNamespace();
        namespace.setContainer(this);
        namespace.setNamingContext(new LocalObjectServer());
        return namespace.run(args);
    }

    /**
     * Creates a new instance of MainNamespace hierarchy, depending on
     * system configuration. The priority is as follows. If container.main.namespace.class
     * is specified, then that instance will be returned. Otherwise, if
     * main.class is given, MainNamespace_Class will be returned.
     * Otherwise, MainNamespace_Latch will be returned.
     *
     * @return new MainNamespace instance
     */
    private MainNamespace newMainNamespace() {
        String namespaceClassName = System.getProperty("container.main.namespace.class");
        if (namespaceClassName != null) {
            try {
                // The class needs an accessible no-argument constructor. It is loaded with
                // Class.forName, not the container loader. Any failure becomes an
                // IllegalArgumentException.
                return (MainNamespace)
                    Class.forName(namespaceClassName).newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (System.getProperty("main.class") != null) {
            return new MainNamespace_Class();
        }
        return new MainNamespace_Latch();
    }
}
