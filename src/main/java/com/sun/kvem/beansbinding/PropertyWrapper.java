/*
 * Reaches a bean property by reflection: the constructor finds public getName and setName methods,
 * and setValue converts the value to the setter's parameter type first. Listeners are wrapped in
 * filters that pass on only the events named for this property, and the filters are registered
 * through the bean's own addPropertyChangeListener. The filters map ties each caller's listener to
 * its filter so that removal can find it.
 */
package com.sun.kvem.beansbinding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * A named property of a bean (its getter, setter and the property changes it tells).
 */
public class PropertyWrapper<T> implements Property<T> {
    private final Object bean;
    private final String name;
    private final Method getter;
    private final Method setter;
    private final Map<PropertyChangeListener, PropertyChangeListener> filters =
            new HashMap<PropertyChangeListener, PropertyChangeListener>();

    public PropertyWrapper(Object bean, String name) {
        this.bean = bean;
        this.name = name;
        // For example, the name "value" gives the suffix "Value", so the loop looks for getValue()
        // and setValue(x); an empty name throws StringIndexOutOfBoundsException.
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Method get = null;
        Method set = null;
        // When several public methods match, the last one seen in getMethods order wins.
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals("get" + suffix) && method.getParameterTypes().length == 0) {
                get = method;
            } else if (method.getName().equals("set" + suffix) && method.getParameterTypes().length == 1) {
                set = method;
            }
        }
        if (get == null || set == null) {
            throw new IllegalArgumentException("No property " + name + " in " + bean.getClass().getName());
        }
        getter = get;
        setter = set;
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        return (T) call(getter);
    }

    public void setValue(T value) {
        call(setter, Converter.defaultConvert(value, getWriteType()));
    }

    public Class<?> getWriteType() {
        Class<?> type = setter.getParameterTypes()[0];
        // Primitive int and double become their wrappers so that Converter's isInstance check
        // matches boxed values; other primitive types are returned as they are.
        return type == int.class ? Integer.class : type == double.class ? Double.class : type;
    }

    public synchronized void addValueChangeListener(final PropertyChangeListener listener) {
        PropertyChangeListener filter = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                if (name.equals(event.getPropertyName())) {
                    listener.propertyChange(event);
                }
            }
        };
        filters.put(listener, filter);
        // method throws IllegalArgumentException when the bean has no public method of that name
        // taking a PropertyChangeListener.
        call(method("addPropertyChangeListener"), filter);
    }

    public synchronized void removeValueChangeListener(PropertyChangeListener listener) {
        PropertyChangeListener filter = filters.remove(listener);
        if (filter != null) {
            call(method("removePropertyChangeListener"), filter);
        }
    }

    private Method method(String methodName) {
        try {
            return bean.getClass().getMethod(methodName, PropertyChangeListener.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(bean.getClass().getName() + " tells no property changes", e);
        }
    }

    private Object call(Method method, Object... arguments) {
        try {
            return method.invoke(bean, arguments);
        } catch (Exception e) {
            // Any reflection failure, including an exception thrown by the getter or setter
            // itself, is rethrown unchecked.
            throw new IllegalStateException("Cannot call " + method.getName() + " on " + bean, e);
        }
    }
}
