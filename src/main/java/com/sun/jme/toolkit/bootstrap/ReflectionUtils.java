package com.sun.jme.toolkit.bootstrap;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Locale;

/**
 * Finds the setters and attach methods that object configurations name.
 */
public class ReflectionUtils {

    /**
     * "name" gives "setName".
     */
    static String setterName(String property) {
        return "set" + property.substring(0, 1).toUpperCase(Locale.ENGLISH) + property.substring(1);
    }

    /**
     * The public one-argument setter of the property, static or not, possibly inherited. Of
     * overloaded setters the one declared in the most derived class wins.
     */
    static Method setterMethod(Class clazz, String property) {
        Method found = findMethod(setterName(property), clazz, null);
        if (found == null) {
            throw new IllegalArgumentException("No setter for property " + property + " in " + clazz.getName());
        }
        return found;
    }

    /**
     * The generic parameter type of the setter; a type variable, wildcard or generic array gives
     * the raw parameter class.
     */
    static Type fieldType(Method setter) {
        Type type = setter.getGenericParameterTypes()[0];
        if (type instanceof Class || type instanceof ParameterizedType) {
            return type;
        }
        return setter.getParameterTypes()[0];
    }

    /**
     * The type arguments of a parameterized type as classes; Object for anything that is not a
     * class.
     */
    static Class[] fieldGenericParameters(Type type) {
        Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
        Class[] classes = new Class[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            Type argument = arguments[i];
            if (argument instanceof ParameterizedType) {
                argument = ((ParameterizedType) argument).getRawType();
            }
            classes[i] = argument instanceof Class ? (Class) argument : Object.class;
        }
        return classes;
    }

    /**
     * The public one-argument method of the parent that takes the child. A dotted object name
     * gives a setter name, so "setItem" also finds "addItem".
     */
    static Method findAddMethod(String name, Class parentClass, Class childClass) {
        Method found = findMethod(name, parentClass, childClass);
        if (found == null && name.startsWith("set")) {
            found = findMethod("add" + name.substring(3), parentClass, childClass);
        }
        if (found == null) {
            throw new IllegalArgumentException("No method " + name + "(" + childClass.getName()
                    + ") in " + parentClass.getName());
        }
        return found;
    }

    private static Method findMethod(String name, Class clazz, Class argumentClass) {
        Method found = null;
        for (Method method : clazz.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterTypes().length != 1) {
                continue;
            }
            if (argumentClass != null && !method.getParameterTypes()[0].isAssignableFrom(argumentClass)) {
                continue;
            }
            if (found == null || found.getDeclaringClass().isAssignableFrom(method.getDeclaringClass())
                    && found.getDeclaringClass() != method.getDeclaringClass()) {
                found = method;
            }
        }
        return found;
    }
}
