/*
 * Describes one object to build: its class name, field values keyed by property name, anonymous
 * child definitions and the name of the parent method that attaches it. Batch drives it:
 * instantiate loads the class by name and calls its no-argument constructor, then initializeFields
 * builds and attaches the children before setting each field through its setter. A field value is
 * either an object assigned directly or a string that, after property expansion, goes through a
 * property editor, becomes an enum constant or is looked up by name in the naming context. Setter
 * calls are routed through Batch's setValue and setReferenceToObject, so a Batch subclass can
 * intercept them.
 */
package com.sun.jme.toolkit.bootstrap;

import java.beans.PropertyEditor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;

import org.apache.log4j.Logger;

public abstract class BasicObjectConfiguration
    extends Module
{
    protected final static Logger LOGGER =
            Logger.getLogger(BasicObjectConfiguration.class);

    /**
     * Method name handed to ReflectionUtils.findAddMethod together with the parent's and child's
     * classes.
     */
    protected String parentAttachMethod;
    /**
     * Stays null until the first child is added; initializeChildren treats null as no children.
     */
    protected List<BasicObjectConfiguration> anonymousChildrenDefinitions;
    /**
     * Values are strings or ready objects; the string "$parent" stands for the parent object.
     */
    protected Map<String, Object> fieldsDefinitions;

    protected String className;

    /**
     * Must be set, through setPropertyEditorManager, before initializeField reaches the editor
     * lookup for a string value.
     */
    static PropertyEditorManager propertyEditorManager;

    public static void setPropertyEditorManager(
            PropertyEditorManager propertyEditorManager)
    {
        BasicObjectConfiguration.propertyEditorManager = propertyEditorManager;
    }

    public void setParentAttachMethod(String parentAttachMethodName) {
        this.parentAttachMethod = parentAttachMethodName;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public void setFieldsDefinitions(Map<String, Object> fieldDefinitions) {
        this.fieldsDefinitions = fieldDefinitions;
    }

    public void addChildDefinition(BasicObjectConfiguration childObjectDefinition) {
        if (anonymousChildrenDefinitions == null) {
            anonymousChildrenDefinitions = new ArrayList<BasicObjectConfiguration>();
        }
        anonymousChildrenDefinitions.add(childObjectDefinition);
    }

    public Map<String, Object> getFieldsDefinitions() {
        return fieldsDefinitions;
    }

    /**
     * Instantiates the configured class.
     *
     * @return newly instantiated object
     *
     * @exception ClassNotFoundException forwarded
     * @exception IllegalAccessException forwarded
     * @exception InstantiationException forwarded
     */
    Object instantiate(ClassLoader userClassLoader)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("instantiate " + className);
        }
        // The class needs an accessible no-argument constructor, because newInstance calls it.
        Class clazz = userClassLoader.loadClass(className);
        return clazz.newInstance();
    }

    void initializeFields(Object newObject, Class clazz,
            Context context, Properties environment, ClassLoader classLoader,
            Object parent, Batch batch, String moduleName) throws Exception {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("> initializeFields");
        }
        // Children are built first and get the new object as their parent, before the object's own
        // fields are set.
        initializeChildren(newObject, classLoader, context, batch);
        // fieldsDefinitions is iterated without a null check, so it must be set before this runs.
        for (Iterator i = fieldsDefinitions.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            initializeField(newObject, clazz, (String) entry.getKey(),
                    resolve(entry.getValue(), parent), context, environment,
                    batch, moduleName);
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("< initializeFields");
        }
    }

    Object resolve(Object value, Object parent) {
        // The value must be non-null, since getClass is called on it.
        if (value.getClass() != String.class) {
            return value;
        }
        // Surrounding blanks are ignored: " $parent " yields the parent object, while any other
        // string is returned unchanged.
        return "$parent".equals(((String) value).trim()) ? parent : value;
    }

    /**
     * Static so Batch can also apply localized values through it.
     */
    static void initializeField(Object newObject,
            Class clazz, String fieldName,
            Object fieldValue,
            Context context, Properties environment, Batch batch,
            String moduleName) throws Exception {
        Method setterMethod = ReflectionUtils.setterMethod(clazz, fieldName);
        Type fieldType = ReflectionUtils.fieldType(setterMethod);
        Class fieldValueClass = fieldValue.getClass();
        // Only a non-string value whose class fits the setter's declared type is assigned
        // directly, such as the parent substituted for "$parent". A string never takes this
        // branch, even for a String setter.
        if (fieldValueClass != String.class && fieldType instanceof Class &&
            ((Class) fieldType).isAssignableFrom(fieldValueClass))
        {
            setReference(newObject, setterMethod, fieldValue);
        } else {
            // A non-string value that does not fit the setter type fails at this cast.
            String fieldValueString = (String) fieldValue;
            String expandedFieldValueString = PropertyExpansionHelper.
                    expandProperties(fieldValueString,
                    (Properties) environment);
            // The editor is chosen from the setter's declared parameter type.
            PropertyEditor pe = propertyEditorManager.
                    findEditor(fieldType);
            if (pe != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Setting field " + fieldName + " to " +
                            expandedFieldValueString + " using " +
                            pe.getClass());
                }
                // The editor gets the expanded but untrimmed string.
                batch.setValue(newObject, setterMethod,
                        expandedFieldValueString, pe, moduleName);
            } else {
                LOGGER.debug("Setting field " + fieldName);
                // The raw parameter class is needed by Enum.valueOf.
                Class setterType = setterMethod.getParameterTypes()[0];
                // Trimmed before use, so " RED " matches the constant RED or the name RED.
                fieldValueString = expandedFieldValueString.trim();
                if (setterType.isEnum()) {
                    // Throws IllegalArgumentException when no constant has that exact name.
                    Object enumValue = Enum.valueOf(setterType,
                            fieldValueString);
                    setReference(newObject, setterMethod, enumValue);
                } else {
                    // Any other string is taken as the name of an object in the naming context.
                    Object referencedObject = context
                            .lookup(fieldValueString);
                    if (referencedObject == null) {
                        LOGGER.warn("Could not find object " +
                                fieldValueString);
                        throw new IllegalArgumentException(
                                "Could not find object " +
                                fieldValueString);
                    }
                    batch.setReferenceToObject(newObject,
                            setterMethod, referencedObject,
                            moduleName, (String) fieldValue);
                }
            }
        }
    }

    private static void setReference(Object newObject, Method setterMethod,
            Object fieldValue) throws IllegalAccessException,
            InvocationTargetException
    {
        setterMethod.invoke(newObject, fieldValue);
    }

    /**
     * Calls parent attach method to register this object with the parent.
     * It is assumed that the parent is already properly configured.
     *
     * @param parent parent object
     *
     * @exception IllegalAccessException forwarded
     * @exception InvocationTargetException forwarded
     */
    void attachInstanceToParent(Object newObject, Object parent,
            Batch batch, String moduleName, String path)
        throws IllegalAccessException, InvocationTargetException {
        // Finds the add method by name on the parent's class for the child's class and calls it
        // through the batch, so the parent receives an already configured child.
        batch.setReferenceToObject(parent, ReflectionUtils.findAddMethod(
                parentAttachMethod, parent.getClass(), newObject.getClass()),
                newObject, moduleName, path);
        LOGGER.debug("Attached to parent");
    }

    @Override
    public List<String> getImportedModules() {
        // A plain object definition imports no modules.
        return null;
    }

    void initializeChildren(Object parent, ClassLoader userClassLoader,
            Context context, Batch batch) throws Exception {
        if (anonymousChildrenDefinitions == null) {
            return;
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Initializing children");
        }
        for (Iterator i = anonymousChildrenDefinitions.iterator(); i.hasNext();) {
            BasicObjectConfiguration childObject = (BasicObjectConfiguration) i.next();
            Object newObject = childObject.instantiate(userClassLoader);
            // Children are configured with the system properties as their environment and "<>" as
            // the module name, not with the values given to the parent.
            childObject.initializeFields(newObject, newObject.getClass(),
                    context, System.getProperties(), userClassLoader, parent, batch, "<>");
            // Attached only after its own children and fields are set.
            childObject.attachInstanceToParent(newObject, parent, batch,
                    "<>", "<>");
        }
    }
}
