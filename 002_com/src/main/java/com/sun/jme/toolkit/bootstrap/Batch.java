/*
 * Drives the lifecycle of a batch of named objects held in a shared configuration map.
 * instantiateObjects computes the order, then instantiates every object and binds it in the naming
 * context. initializeObjects configures the objects in that order and applies I18N property files.
 * startObjects calls create and then start on each object, while stopObjects flushes the objects
 * and then calls stop and destroy in reverse. The createIndex and startIndex counters record how
 * far startup got, so stopping undoes only the steps that were reached. A caller is expected to
 * run init, instantiateObjects, initializeObjects and startObjects in that order, and finally
 * close or stopObjects.
 */
package com.sun.jme.toolkit.bootstrap;

import java.beans.PropertyEditor;
import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class Batch extends ObjectGraphProcessor implements Closeable, Flushable {
    private static final Logger LOGGER = Logger.getLogger(Batch.class);
    /**
     * Used both to instantiate objects and to find the I18N resource files.
     */
    ContainerClassLoader classLoader;
    Properties environment;
    /**
     * Stored and returned by reference; this class does not copy the set.
     */
    protected HashSet<String> modules;

    // states:
    int createIndex;
    /**
     * Both counters are left equal to order.size() after a full start, and the stop loops count
     * them down to -1, so a second stop calls no stop or destroy methods. For example, with 5
     * objects, if start fails at index 2 then startIndex is 2 and createIndex is 5, so stop runs
     * on indices 1 and 0 and destroy on 4 down to 0.
     */
    int startIndex; //number of objects whose start() has been called

    protected void init(ContainerClassLoader classLoader, TreeMap<String, ObjectConfiguration> objectConfigurations) {
        this.classLoader = classLoader;
        // The caller's map is shared, so any changes the caller makes later are seen by every
        // phase of the batch.
        this.objectConfigurations = objectConfigurations; // reference
    }
    
    public void setModules(HashSet<String> modules) {
        this.modules = modules;
    }

    public HashSet<String> getModules() {
        return modules;
    }

    public void setEnvironment(Properties environment) {
        this.environment = environment;
    }
    
    /**
     * Only the exception's toString text reaches the IOException; the original exception is not
     * attached as its cause.
     */
    public void close() throws IOException {
        try {
            stopObjects();
        } catch (Exception x) {
            throw new IOException(x.toString());
        }
    }

    public void instantiateObjects() throws Exception {
        // The order must exist before any later phase, because initialization, flushing and the
        // lifecycle loops all iterate it.
        calculateOrder();

        //instantiate & register in NamingContext (this allows for cyclic references)
        for (String name : objectConfigurations.keySet()) {
            instantiateAndRegister(name);
        }
    }

    Object instantiateAndRegister(String name) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NamingException {
        try {
            // An unbound name is expected to make lookup throw NamingException, which is ignored.
            // A bound non-null object raises IllegalStateException, which is not caught here and
            // propagates to the caller.
            Object o = namingContext.lookup(name);
            if (o != null) {
                throw new IllegalStateException("An object already registered under name " + name);
            }
        } catch (NamingException x) {} //normal

        Object o = instantiate(name);
        registerObject(o, name);

        return o;
    }

    /** Instantiates an individual named object from the batch. The object is not registered in the naming
     *  context automatically - see instantiateObjects() and instantiateAndRegister().
     *
     * @param name
     * @return the new instance
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    protected Object instantiate(String name) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        BasicObjectConfiguration oc = objectConfigurations.get(name);
        LOGGER.debug("Instantiating object " + name);
        Object obj = oc.instantiate(classLoader, name);

        return obj;
    }

    private void registerObject(Object o, String name) throws NamingException {
        LOGGER.debug("Registering object " + name);
        namingContext.rebind(name, o);
    }

    //initialize all objects in order, then apply I18N
    public void initializeObjects() throws Exception {
        LOGGER.info("Initializing objects...");
        for (String name : order) {
            initializeObject(name);
        }
        i18n();
        LOGGER.info("Initialized objects");
    }

    protected void initializeObject(String name) throws Exception {
        LOGGER.debug("Initializing object " + name);
        BasicObjectConfiguration oc = objectConfigurations.get(name);
        oc.initializeObject(name, namingContext, environment, classLoader, this);
    }

    /**
     * English is loaded first and the default locale's language second, so the locale's values
     * overwrite matching English keys while English fills the gaps. When the locale is en, the
     * same files simply load twice.
     */
    private void i18n() throws Exception {
        LOGGER.info("Applying I18N");
        Properties properties = new Properties();
        i18nLoad(properties, "en");//default load
        i18nLoad(properties, Locale.getDefault().getLanguage());//load for specific locale (e.g. de for 'German')

        //initialize
        i18nInit(properties);
    }

    private void i18nInit(Properties properties) throws Exception {
        for (Map.Entry entry : properties.entrySet()) {
            String key = (String) entry.getKey();
            // Keys are split at the first dot: "button.text" targets object "button" and field
            // "text", and "a.b.c" targets object "a" and field "b.c". A key with no dot is only
            // logged.
            int p = key.indexOf('.');
            if (p == -1) {
                LOGGER.warn("Invalid key: " + key);
            } else {
                String name = key.substring(0, p);
                Object o = null;
                try {
                    o = namingContext.lookup(name);
                } catch (NamingException x) {} //unknown name: skip the key
                if (o != null) {
                    try {
                        // A failure on one key is swallowed, so the remaining keys are still
                        // applied.
                        BasicObjectConfiguration.initializeField(o, o.getClass(), key.substring(p + 1), entry.getValue(), namingContext, environment, this, null);
                    } catch (Throwable t) {
                        // ignore
                    }
                }
            }
        }
    }

    private void i18nLoad(Properties properties, String language) throws IOException {
        // Every resource with this name on the loader's path is loaded into the same Properties,
        // and later files override earlier ones for the same key.
        Enumeration<URL> iter = classLoader.findResources("I18N_" + language + ".properties");
        while (iter.hasMoreElements()) {
            URL url = iter.nextElement();
            InputStream in = url.openStream();
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        }
    }

    public void startObjects() throws Exception {
        try {
            startObjectsImpl();
        } catch (Exception x) {
            // The counters show how far startup got, so only objects that were created or started
            // are undone before the original exception is rethrown. If stopping itself throws,
            // that exception replaces the original.
            stopObjects(); //stops those which are already started
            throw x; //and let the caller know of the exception
        }
    }
    
    public void stopObjects() throws Exception {
        flush();

        LOGGER.info("Calling stop() methods...");
        // Counts down from the number of objects started, which leaves startIndex at -1 for any
        // later call.
        for (startIndex = startIndex  - 1; startIndex  >= 0; startIndex --) {
            tryInvoke(order.get(startIndex), "stop");
        }

        LOGGER.info("Calling destroy() methods...");
        for (createIndex = createIndex  - 1; createIndex  >= 0; createIndex --) {
            tryInvoke(order.get(createIndex), "destroy");
        }
        LOGGER.info("Objects stopped");
    }

    // Flush all objects in reverse order
    public void flush() throws IOException {
        LOGGER.info("Flushing...");
        // Every object in the order is flushed, last first, whether or not it was created or
        // started.
        int i = order.size();
        for (i = i - 1; i >= 0; i--) {
            BasicObjectConfiguration oc = objectConfigurations.get(order.get(i));
            oc.flush();
        }
    }

    public void startObjectsImpl() throws Exception {
        LOGGER.info("Calling create() methods...");
        // All objects are created before any is started; if a call throws, the loop exits with the
        // counter on the failed index.
        for (createIndex = 0; createIndex < order.size(); createIndex++) {
            tryInvoke(order.get(createIndex), "create");
        }

        LOGGER.info("Calling start() methods...");
        for (startIndex = 0; startIndex < order.size(); startIndex++) {
            tryInvoke(order.get(startIndex), "start");
        }
        LOGGER.info("Objects started");
    }

    void tryInvoke(String name, String methodName) throws Exception {
        BasicObjectConfiguration oc = objectConfigurations.get(name);
        oc.tryInvoke(name, methodName);
    }

    /**
     * The text is converted by the editor, and the result of getValue is passed to the setter;
     * fieldname and objectName play no part in it.
     */
    protected void setValue(Object instance, Method setter, String value, PropertyEditor editor, String fieldname, String objectName) 
        throws IllegalAccessException, InvocationTargetException {
        editor.setAsText(value);
        setter.invoke(instance, editor.getValue());

    }
    /**
     * Like the two methods below, this passes the given value straight to the setter with no
     * conversion.
     */
    protected void setStringValue(Object instance, Method setter, Object value) 
        throws IllegalAccessException, InvocationTargetException {
        setter.invoke(instance, value);
    }

    protected void setEnumValue(Object instance, Method setter, Enum value, String fieldname) 
        throws IllegalAccessException, InvocationTargetException {
        setter.invoke(instance, value);
    }

    protected void setReferenceToObject(Object instance, Method setter, Object refobject, String fieldname, String objectName) 
        throws IllegalAccessException, InvocationTargetException {
        setter.invoke(instance, refobject);
    }
}
