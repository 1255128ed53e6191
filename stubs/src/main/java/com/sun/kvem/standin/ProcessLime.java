package com.sun.kvem.standin;

import com.sun.kvem.Lime;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in (stubs/) for the native bridge to the device's VM, which cannot be had: the VM is a
 * plain child process (the VM stand-in devicevm.DeviceVm), and the calls between it and the
 * emulator go over the socket remoting instead of the native bridge.
 */
public class ProcessLime extends Lime {
    public Process runClient(String executable, String[] arguments, String[] environment, File directory)
            throws IOException {
        List<String> command = new ArrayList<String>();
        command.add(executable);
        command.addAll(Arrays.asList(arguments));
        ProcessBuilder builder = new ProcessBuilder(command).directory(directory);
        for (int i = 0; environment != null && i < environment.length; i++) {
            int eq = environment[i].indexOf('=');
            builder.environment().put(environment[i].substring(0, eq), environment[i].substring(eq + 1));
        }
        return builder.start();
    }

    public void disconnect() {
    }
}
