/*
 * Appends "-jprof <absolute file path>" to the VM launcher's arguments when profiling is enabled.
 * With profiling off, start returns at once, so the launcher and file need to be set only when it
 * is on. If either is missing then, start throws IllegalStateException.
 */
package com.sun.jme.emulator.cldc;

import com.sun.jme.toolkit.vm.Launcher;

import java.io.File;

public class JprofJvmOption {

    public static final String VM_ARGUMENT = "-jprof";

    private Launcher vm;
    private File file;
    private boolean enableProfiler;

    public void setEnableProfiler(boolean enableProfiler) {
        this.enableProfiler = enableProfiler;
    }

    public void setVm(Launcher vm) {
        this.vm = vm;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void start() throws Exception {
        if (!enableProfiler) {
            return;
        } else if (vm == null) {
            throw new IllegalStateException("vm field not set!");
        } else if (file == null) {
            throw new IllegalStateException("file field not set!");
        }

        vm.appendArgument(VM_ARGUMENT);
        vm.appendArgument(file.getAbsolutePath());
    }
}
