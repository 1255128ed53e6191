/*
 * Runs the lifecycle of the object configurations it holds through ObjectGraphProcessor.
 * instantiateObjects first calls calculateOrder, then creates each object and binds it in the
 * naming context under its path. initializeObjects configures the objects in the computed order
 * and then applies localized values. startObjects calls an optional create() and then start() on
 * each object, and stopObjects undoes these in reverse. The two counters are shared between
 * startObjects and stopObjects, so only objects whose create() or start() step was reached get
 * destroy() or stop().
 */
package com.sun.jme.toolkit.bootstrap;

import java.beans.PropertyEditor;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class Batch
    extends ObjectGraphProcessor
{
    private static final org.apache.log4j.Logger LOGGER =
        org.apache.log4j.Logger.getLogger(Batch.class);

    /**
     * The container loader: used when no user loader is set or the user loader cannot find a
     * class, and searched for I18N resources.
     */
    ContainerClassLoader classLoader;
    ClassLoader userClassLoader;
    Properties environment;
    String rootModuleName;
    /**
     * Count of objects whose create() step was reached. If create() fails on the object at index
     * 2, the counter stays at 2, so stopObjects destroys indexes 1 and 0 and skips the object that
     * failed.
     */
    int createIndex;
    int startIndex;

    public void setRootModuleName(String rootModuleName)
    {
        this.rootModuleName = rootModuleName;
    }

    void setClassLoader(ContainerClassLoader classLoader)
    {
        this.classLoader = classLoader;
    }

    public void setUserClassLoader(ClassLoader classLoader)
    {
        this.userClassLoader = classLoader;
    }

    public void setEnvironment(Properties environment)
    {
        this.environment = environment;
    }

    public void instantiateObjects() throws Exception {
        calculateOrder();
        // Objects are created in the key order of objectConfigurations; the computed order applies
        // only to the later phases.
        for (Iterator i = objectConfigurations.keySet().iterator(); i.hasNext();) {
            String path = (String) i.next();
            instantiateAndRegister(path);
        }
    }

    Object instantiateAndRegister(String path) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NamingException
    {
        try {
            // A lookup that throws NamingException counts as an unbound name; only a non-null
            // bound object stops creation, and the IllegalStateException then propagates.
            if (namingContext.lookup(path) != null) {
                throw new IllegalStateException("An object already registered " +
                        "under name " + path);
            }
        } catch (NamingException e) {
            // Pass
        }

        Object newObject = instantiate(path);
        registerObject(newObject, path);
        return newObject;
    }

    protected Object instantiate(String path) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        BasicObjectConfiguration def = (BasicObjectConfiguration) objectConfigurations.get(path);
        LOGGER.debug("Instantiating " + path + " class: " + def.className);
        // The user loader is tried first; only ClassNotFoundException falls back to the container
        // loader, and other failures propagate.
        if (userClassLoader != null) {
            try {
                return def.instantiate(userClassLoader);
            } catch (ClassNotFoundException e) {
                // Pass through
            }
        }
        return def.instantiate(classLoader);
    }

    private void registerObject(Object newObject, String path) throws NamingException
    {
        LOGGER.debug("Registering object " + path);
        // rebind replaces any existing binding under the path.
        namingContext.rebind(path, newObject);
    }

    public void initializeObjects() throws Exception {
        LOGGER.info("Initializing objects...");
        for (Iterator i = order.iterator(); i.hasNext();) {
            String path = (String) i.next();
            initializeObject(path);
        }
        // Runs after every object has been configured, so localized values override the configured
        // ones.
        i18n();
        LOGGER.info("Initialized objects");
    }

    protected void initializeObject(String path)
        throws Exception
    {
        LOGGER.debug("Initializing object " + path);
        ObjectConfiguration def = objectConfigurations.get(path);
        def.initializeObject(path, namingContext, environment, classLoader, this);
    }

    private void i18n() throws Exception {
        LOGGER.info("Applying I18N");
        Properties i18nProperties = new Properties();
        // English is loaded first and the default language second, so for a key present in both
        // files the default-language value wins.
        i18nLoad(i18nProperties, "en");
        i18nLoad(i18nProperties, Locale.getDefault().getLanguage());
        i18nInit(i18nProperties);
    }

    private void i18nInit(Properties i18nProperties) throws Exception {
        for (Iterator i = i18nProperties.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String fqn = (String) entry.getKey();
            // The key is split at its first dot: "window.title" sets property "title" on the
            // object bound as "window", and "a.b.c" sets property "b.c" on "a".
            int dot = fqn.indexOf('.');
            if (dot == -1) {
                LOGGER.warn("Invalid key: " + fqn);
                continue;
            }
            String name = fqn.substring(0, dot);
            String propertyName = fqn.substring(dot + 1);
            String propertyValue = (String) entry.getValue();
            Object object = namingContext.lookup(name);
            // The value is always a string, so it goes through property expansion, an editor, an
            // enum or a naming lookup.
            BasicObjectConfiguration.initializeField(object, object.getClass(),
                propertyName, propertyValue,
                namingContext, environment,
                this, "<>");
        }
    }

    private void i18nLoad(Properties i18nProperties, String language)
        throws Exception
    {
        // Every resource with this name on the container classpath is loaded, and a later file
        // overwrites keys already read from an earlier one.
        Enumeration enumeration = classLoader.findResources(
                "I18N_" + language + ".properties");
        while (enumeration.hasMoreElements()) {
            URL url = (URL) enumeration.nextElement();
            InputStream is = url.openStream();
            i18nProperties.load(is);
            is.close();
        }
    }

    public void startObjects() throws Exception {
        LOGGER.info("Calling create() methods...");
        createIndex = 0;
        // The index lives in a field so stopObjects can see how far this loop got when create()
        // throws.
        while (createIndex < order.size())
        {
            String path = (String) order.get(createIndex);
            tryInvoke(path, "create");
            ++createIndex;
        }
        LOGGER.info("Calling start() methods...");
        startIndex = 0;
        while (startIndex < order.size())
        {
            String path = (String) (order.get(startIndex));
            tryInvoke(path, "start");
            ++startIndex;
        }
        LOGGER.info("Objects started");
    }

    public void stopObjects() throws Exception {
        LOGGER.info("Calling stop() methods...");
        // Pre-decrement walks from the last started object back to index 0 in reverse order.
        while (--startIndex >= 0)
        {
            String path = (String) order.get(startIndex);
            tryInvoke(path, "stop");
        }
        LOGGER.info("Calling destroy() methods...");
        while (--createIndex >= 0)
        {
            String path = (String) order.get(createIndex);
            tryInvoke(path, "destroy");
        }
        LOGGER.info("Objects stopped");
    }

    void tryInvoke(String path, String methodName) throws Exception
    {
        Object object = namingContext.lookup(path);
        Class clazz = object.getClass();
        Method method;
        try {
            // Only a public method with no parameters is found; an object without one is skipped
            // silently.
            method = clazz.getMethod(methodName);
            invoke(path, methodName, object, method);
        } catch (NoSuchMethodException e) {
            // It's okay, just ignore
        } catch (InvocationTargetException e) {
            LOGGER.error("Problem calling " + methodName + "() on " + path, e);
            // The failure is logged and rethrown, which stops the surrounding create, start, stop
            // or destroy loop.
            throw e;
        }
    }

    protected void invoke(String path, String methodName, Object object, Method method) throws IllegalAccessException, InvocationTargetException
    {
        LOGGER.debug("Calling " + methodName + " on " + path);
        method.invoke(object);
        LOGGER.debug("Called " + methodName + " on " + path);
    }

    protected void setValue(Object target, Method setterMethod,
        String value, PropertyEditor pe, String moduleName)
        throws IllegalAccessException, InvocationTargetException
    {
        // The editor holds state, so setAsText and getValue must run in this order for each value.
        pe.setAsText(value);
        setterMethod.invoke(target, pe.getValue());
    }

    protected void setReferenceToObject(Object target, Method setterMethod,
        Object referencedObject, String moduleName, String path)
        throws IllegalAccessException, InvocationTargetException
    {
        setterMethod.invoke(target, referencedObject);
    }
}
