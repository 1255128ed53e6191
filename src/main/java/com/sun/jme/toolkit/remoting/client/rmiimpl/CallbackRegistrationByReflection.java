/*
 * Registers and unregisters a listener on a remote-side object by calling methods named at
 * construction through reflection. registerWith and unregisterFrom each pass the listener as the
 * single argument to the method that callOn and findMethodOn find on the target's runtime class.
 */
package com.sun.jme.toolkit.remoting.client.rmiimpl;

import com.sun.jme.toolkit.remoting.client.api.CallbackRegistration;

import java.lang.reflect.Method;

/**
 * Logic for registering for callbacks using reflection
 */
public class  CallbackRegistrationByReflection implements CallbackRegistration<Object, Object> {
    private String registerMethodName;
    private String unregisterMethodName;

    public CallbackRegistrationByReflection(String registerMethodName, String unregisterMethodName) {
        this.registerMethodName = registerMethodName;
        this.unregisterMethodName = unregisterMethodName;
    }

    public void registerWith(Object toReturn, Object argument) throws Exception {
        callOn(argument, registerMethodName, new Object[]{toReturn});
    }

    public void unregisterFrom(Object toReturn, Object argument) throws Exception {
        callOn(argument, unregisterMethodName, new Object[]{toReturn});
    }

    private void callOn(Object argument, String methodName, Object[] methodArgs) throws Exception {
        findMethodOn(argument.getClass(), methodName, methodArgs.length).invoke(argument, methodArgs);
    }

    /**
     * Matches on name and parameter count only, so among same-named public methods (inherited ones
     * included) taking one argument, the first one getMethods returns is used, whatever its
     * parameter type.
     */
    private Method findMethodOn(final Class addTo, final String addToMethodName, final int methodArgCount) throws NoSuchMethodException {
        for (Method method : addTo.getMethods()) {
            if (method.getName().equals(addToMethodName) && method.getGenericParameterTypes().length == methodArgCount) {
                return method;
            }
        }
        // Reached when no public method has both the name and the argument count.
        throw new NoSuchMethodException("Method "+addToMethodName+" not found in "+addTo.getName());
    }

}
