/*
 * Appends one configured value as an argument to a launcher when start() is called; both setters
 * must be called first, and a null or empty value is rejected with IllegalStateException.
 */
package com.sun.jme.emulator.generic;

import com.sun.jme.toolkit.vm.Launcher;

public class VmOption {

    private Launcher vm;
    private String value;

    public void setVm(Launcher vm) {
        this.vm = vm;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void start() throws Exception {
        if (vm == null) {
            throw new IllegalStateException("vm field not set!");
        }
        if (value == null || value.length() == 0) {
            throw new IllegalStateException("value field not set!");
        }
        vm.appendArgument(value);
    }
}
