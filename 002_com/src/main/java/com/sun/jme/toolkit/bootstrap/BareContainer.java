/*
 * Builds the container's runtime. initClassLoader wraps a parent loader in a ContainerClassLoader,
 * makes it the current thread's context loader, registers property editors and then creates the
 * file deployers. Editors and deployers each come from a file named by a system property, or from
 * a built-in default set when the property is absent. initDeployers loads classes through
 * containerClassLoader, so initClassLoader must run first. The class also creates namespaces whose
 * naming contexts are separate LocalObjectServer instances, and resolves class names, including
 * primitive type names, for editor registration. Startup listeners are kept in a list and notified
 * in registration order.
 */
package com.sun.jme.toolkit.bootstrap;

import com.sun.jme.toolkit.bootstrap.deployer.bean.BeanFileDeployer;
import com.sun.jme.toolkit.bootstrap.deployer.bean.ProtoFileDeployer;
import com.sun.jme.toolkit.bootstrap.deployer.xml.XmlFileDeployer;
import com.sun.jme.toolkit.naming.LocalObjectServer;
import com.sun.jme.toolkit.propertyeditors.BoolEditor;
import com.sun.jme.toolkit.propertyeditors.BufferedImageEditor;
import com.sun.jme.toolkit.propertyeditors.ByteEditor;
import com.sun.jme.toolkit.propertyeditors.CharEditor;
import com.sun.jme.toolkit.propertyeditors.ColorEditor;
import com.sun.jme.toolkit.propertyeditors.DimensionEditor;
import com.sun.jme.toolkit.propertyeditors.DoubleEditor;
import com.sun.jme.toolkit.propertyeditors.FileEditor;
import com.sun.jme.toolkit.propertyeditors.FloatEditor;
import com.sun.jme.toolkit.propertyeditors.IconEditor;
import com.sun.jme.toolkit.propertyeditors.ImageEditor;
import com.sun.jme.toolkit.propertyeditors.InetAddressEditor;
import com.sun.jme.toolkit.propertyeditors.IntArrayEditor;
import com.sun.jme.toolkit.propertyeditors.IntEditor;
import com.sun.jme.toolkit.propertyeditors.LoggerEditor;
import com.sun.jme.toolkit.propertyeditors.LongEditor;
import com.sun.jme.toolkit.propertyeditors.MapEditor;
import com.sun.jme.toolkit.propertyeditors.PointEditor;
import com.sun.jme.toolkit.propertyeditors.RectangleEditor;
import com.sun.jme.toolkit.propertyeditors.ShortEditor;
import com.sun.jme.toolkit.propertyeditors.StringArrayEditor;
import com.sun.jme.toolkit.propertyeditors.StringEditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.beans.PropertyEditor;
import java.io.File;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.swing.Icon;

import org.apache.log4j.Logger;

public class BareContainer extends DeployerManager {
    public interface StartupListener {
        public void modulesStarted();
    }

    /**
     * Kept in insertion order, and the same listener can be added more than once;
     * removeStartupListener removes only the first matching entry.
     */
    private List<StartupListener> startupListeners = new ArrayList<StartupListener>();

    /** Set the modules directory to use in building the container classloader.
     * 
     * @param dir the modules directory
     */
    public void setModulesDir(File dir) {
        modulesDir = dir;
    }
    
    /**
     * The array reference is stored as given, so later changes the caller makes to its elements
     * are seen by this container.
     */
    public void setModulesDirs(File dirs[]) {
        modulesDirs = dirs;
    }

    public void addStartupListener(StartupListener listener) {
        startupListeners.add(listener);
    }

    public void removeStartupListener(StartupListener listener) {
        startupListeners.remove(listener);
    }

    /**
     * Each listener runs inside its own try block, and any Throwable it throws is swallowed, so
     * one failing listener never stops the rest from being notified.
     */
    void fireModulesStartedEvent() {
        for (StartupListener listener: startupListeners) {
            try {
                listener.modulesStarted();
            } catch (Throwable x) {
            }
        }
    }

    /** Creates the container classloader on top of the given parent classloader,
     * registers the property editors and initializes the deployers.
     * 
     * @param loader the parent classloader
     */
    public void initClassLoader(ClassLoader loader) {
        initClassLoader(loader, false);
    }

    /**
     * The steps run in a fixed order: the loader is created first, because the editors and
     * deployers below are given it or are loaded through it. The editor manager is published to
     * BasicObjectConfiguration only after every editor has been registered. The usemodulesfile
     * flag is passed straight to ContainerClassLoader.
     */
    public void initClassLoader(ClassLoader loader, boolean usemodulesfile) {
        containerClassLoader = new ContainerClassLoader(loader, usemodulesfile);
        // property editors
        PropertyEditorManager editorManager = new PropertyEditorManager();
        registerPropertyEditors(editorManager, containerClassLoader);
        Thread currThread = Thread.currentThread();
        // Only the calling thread's context loader changes; threads that already exist keep their
        // own.
        currThread.setContextClassLoader(containerClassLoader);
        BasicObjectConfiguration.setPropertyEditorManager(editorManager);
        initDeployers();
    }

    /** Optionally provide a file listing deployer classes.
     * Otherwise, the following comes preregistered :
     * BeanFileDeployer, ProtoFileDeployer, XmlFileDeployer, and JaxbFileDeployer if available.<br>
     * System property deployers.file points to this file.
     */
    protected void initDeployers() {
        // When deployers.file is set, only the classes listed in that file become deployers, and
        // none of the defaults in the else branch are added.
        String s = System.getProperty("deployers.file");

        if (s != null) {
            try {
                File f = new File(s);
                List<String> list = FileUtils.readListFromFile(f);

                for (String classname : list) {
                    LOGGER.debug("Adding deployer " + classname);
                    Class cls = containerClassLoader.loadClass(classname);
                    // The first public constructor is used. If it takes one parameter, this
                    // container is passed in; otherwise a null argument array calls it as a
                    // no-argument constructor.
                    Constructor c = cls.getConstructors()[0];
                    AbstractFileDeployer def = (AbstractFileDeployer)c.newInstance(c.getParameterTypes().length == 1 ?
                            new Object[] {this} : null);
                    def.setDeployerManager(this);
                    addFileDeployer(def);
                }
            } catch (Exception x) {
                // Any failure is wrapped here: an unreadable file, an unknown class, a class with
                // no public constructor (index 0 of an empty array) or a failed cast. Deployers
                // from earlier lines of the file stay registered, because addFileDeployer was
                // already called for them.
                throw new IllegalArgumentException("Invalid file passed in the property deployers.file", x);
            }
        } else {
            BeanFileDeployer beanDeployer = new BeanFileDeployer();
            beanDeployer.setDeployerManager(this);
            addFileDeployer(beanDeployer);

            ProtoFileDeployer protoDeployer = new ProtoFileDeployer();
            protoDeployer.setDeployerManager(this);
            addFileDeployer(protoDeployer);

            XmlFileDeployer xmlDeployer = new XmlFileDeployer();
            xmlDeployer.setDeployerManager(this);
            addFileDeployer(xmlDeployer);

            // if JAXB deployer is available, add it
            try {
                // The JAXB deployer is loaded by name so that this class can still run when it is
                // not on the class path. If loading or the no-argument instantiation fails, the
                // exception is swallowed and only the three deployers above remain.
                Class cls = containerClassLoader.loadClass("com.sun.jme.toolkit.bootstrap.deployer.jaxb.JaxbFileDeployer");
                AbstractFileDeployer jaxbDeployer = (AbstractFileDeployer)cls.newInstance();
                jaxbDeployer.setDeployerManager(this);
                addFileDeployer(jaxbDeployer);
            } catch (Exception x) {
                // ignore
            }
        }
    }

    protected void registerPropertyEditors(PropertyEditorManager editorManager, ClassLoader loader) {
        LOGGER.info("Registering custom property editors");
        // property editors - properties file based configuration
        String s = System.getProperty("property-editors.properties");
        if (s != null) {
            try {
                File f = new File(s);
                Properties p = FileUtils.readProperties(f);
                for (Object key: p.keySet()) {
                    String ckey = (String)key;
                    String classname = (String)p.get(key);
                    // Class.forName with one argument uses the loader that defined BareContainer,
                    // not the loader parameter; that parameter is only passed into editor
                    // constructors.
                    Class cls = Class.forName(classname);
                    Constructor c = cls.getConstructors()[0];
                    //pass classloader if needed
                    Object args[] = c.getParameterTypes().length == 1 ? new Object[] {loader} : null;
                    PropertyEditor pe = (PropertyEditor)c.newInstance(args);
                    editorManager.registerEditor(findClass(ckey), pe);
                }
            } catch (Exception x) {
                throw new IllegalArgumentException("Invalid file passed in the property property-editors.properties", x);
            }
        } else {
            // The defaults cover the primitives, String, two array types, and several file,
            // network, AWT, Swing and log4j types. MapEditor receives the manager itself, and the
            // three image-related editors receive the loader.
            editorManager.registerEditor(boolean.class, new BoolEditor());//this is the default behavior..
            editorManager.registerEditor(byte.class, new ByteEditor());
            editorManager.registerEditor(short.class, new ShortEditor());
            editorManager.registerEditor(int.class, new IntEditor());
            editorManager.registerEditor(long.class, new LongEditor());
            editorManager.registerEditor(float.class, new FloatEditor());
            editorManager.registerEditor(double.class, new DoubleEditor());
            editorManager.registerEditor(char.class, new CharEditor());
            editorManager.registerEditor(String.class, new StringEditor());
            editorManager.registerEditor(int[].class, new IntArrayEditor());
            editorManager.registerEditor(String[].class, new StringArrayEditor());
            editorManager.registerEditor(File.class, new FileEditor());
            editorManager.registerEditor(Map.class, new MapEditor(editorManager));
            editorManager.registerEditor(InetAddress.class, new InetAddressEditor());
            editorManager.registerEditor(Icon.class, new IconEditor(loader));
            editorManager.registerEditor(Image.class, new ImageEditor(loader));
            editorManager.registerEditor(BufferedImage.class, new BufferedImageEditor(loader));
            editorManager.registerEditor(Color.class, new ColorEditor());
            editorManager.registerEditor(Dimension.class, new DimensionEditor());
            editorManager.registerEditor(Point.class, new PointEditor());
            editorManager.registerEditor(Rectangle.class, new RectangleEditor());
            editorManager.registerEditor(Logger.class, new LoggerEditor());
        }
    }

    /**
     * Provides a new namespace containing its own naming context. The naming context has no fallback.
     * 
     * @return the new namespace
     */
    public Namespace newNamespace() {
        return newNamespace(null);
    }

    /**
     * The naming context may have a parent context as a fallback
     * 
     * @param fallback
     * @return the new namespace
     */
    public Namespace newNamespace(Context fallback) {
        // The namespace is built directly and linked back to this container through its container
        // field, then given a fresh naming context.
        Namespace nl = new Namespace();// bypass Namespace.newNamespace()
        nl.container = this;
        //create the naming context - it will be simply wrapped
        nl.setNamingContext(newNamingContext(fallback));

        return nl;
    }

    public Context newNamingContext(Context fallback) {
        // Each call creates a fresh HashMap, so no two contexts share bindings; fallback may be
        // null, as in newNamespace().
        Context context = new LocalObjectServer(new HashMap(), fallback);
        return context;
    }

    /**
     * Helper for finding classes by name - supports primitive
     * types.
     * 
     * @param className
     * @return
     * @throws ClassNotFoundException
     */
    public static Class findClass(String className) throws ClassNotFoundException {
        // Primitive names are checked first because Class.forName cannot resolve names such as
        // int. For example, "int" returns Integer.TYPE, while "java.lang.Integer" reaches
        // Class.forName.
        Class type = primitiveClassFor(className);
        if (type != null) {
            return type;
        }

        return Class.forName(className);
    }

    /**
     * Return a class object for a given name, eg "int","long",... Return null if the
     * name is not recognized.
     * 
     * @param name
     * @return
     */
    public static Class primitiveClassFor(String name) {
        // The match is exact and case-sensitive, and name must not be null. Names such as "Int" or
        // "int[]" fall through to null.
        if (name.equals("boolean")) {
            return Boolean.TYPE;
        } else if (name.equals("byte")) {
            return Byte.TYPE;
        } else if (name.equals("short")) {
            return Short.TYPE;
        } else if (name.equals("char")) {
            return Character.TYPE;
        } else if (name.equals("int")) {
            return Integer.TYPE;
        } else if (name.equals("long")) {
            return Long.TYPE;
        } else if (name.equals("float")) {
            return Float.TYPE;
        } else if (name.equals("double")) {
            return Double.TYPE;
        } else {
            return null;
        }
    }
}
