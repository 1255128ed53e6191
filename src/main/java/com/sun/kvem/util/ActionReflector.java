package com.sun.kvem.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Turns an action into a call of the target's public method of no arguments that the action
 * command names (for example "ok" calls ok()).
 */
public class ActionReflector implements ActionListener {
    private final Object target;

    public ActionReflector(Object target) {
        this.target = target;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            Method method = target.getClass().getMethod(e.getActionCommand());
            method.invoke(target);
        } catch (NoSuchMethodException ex) {
            throw new IllegalArgumentException("No action " + e.getActionCommand() + " on " + target);
        } catch (IllegalAccessException ex) {
            throw new IllegalArgumentException(ex);
        } catch (InvocationTargetException ex) {
            throw new RuntimeException(ex.getCause());
        }
    }
}
