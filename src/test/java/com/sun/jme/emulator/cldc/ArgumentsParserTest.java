/*
 * Drives the CLDC ArgumentsParser with a ProcessLauncher stub that records arguments in vm, and
 * checks what the parser keeps and what it forwards. In both expectations the VM's arguments start
 * with "--". With -XrunKDP and a KDP proxy set, the parser keeps the JDWP port, and the VM gets
 * -debugger and -port before the descriptor.
 */
package com.sun.jme.emulator.cldc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.jme.toolkit.environment.WorkdirHelper;
import com.sun.jme.toolkit.vm.ProcessLauncher;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kdp.KDP;

import org.junit.Test;

/**
 * The CLDC emulator's arguments: what it keeps for itself and what the VM gets.
 */
public class ArgumentsParserTest {
    private final List<String> vm = new ArrayList<String>();

    /**
     * Only the argument methods record anything; shutdown does nothing and there is no output
     * stream.
     */
    private final ProcessLauncher launcher = new ProcessLauncher() {
        public void appendArgument(String arg) {
            vm.add(arg);
        }

        public void prependArgument(String arg) {
            vm.add(0, arg);
        }

        public void appendArguments(Collection<String> args) {
            vm.addAll(args);
        }

        public void prependArguments(Collection<String> args) {
            vm.addAll(0, args);
        }

        public void shutdown() {
        }

        public OutputStream getOutputStream() {
            return null;
        }
    };

    @Test
    public void theDeviceArgumentsStayHereAndTheRestGoesToTheVm() {
        ArgumentsParser parser = new ArgumentsParser();
        parser.setLauncher(launcher);
        // The device options stay here and the null entry is left out; -stdoutport 6001 is read as
        // a port and forwarded, -stderrport x isn't a number so that port stays −1, and the
        // trailing -stdoutport without a value is dropped.
        parser.processArguments(new String[] {"-Xdevice:DefaultPhone", "-Xdeviceid:3", null, "-stdoutport", "6001",
            "-stderrport", "x", "-Xdescriptor:a.jad", "-stdoutport"});

        assertEquals(3, parser.getDeviceId());
        assertEquals(6001, parser.getStdoutPortNumber());
        assertEquals(-1, parser.getStderrPortNumber());
        assertEquals("[--, -stdoutport, 6001, -stderrport, x, -Xdescriptor:a.jad]", vm.toString());
    }

    @Test
    public void theDebugOptionPutsTheProxyBetweenTheDebuggerAndTheVm() {
        ArgumentsParser parser = new ArgumentsParser();
        parser.setLauncher(launcher);
        // The proxy and the work folder helper are set up for the -XrunKDP option below.
        parser.setDebugProxy(new KDP());
        WorkdirHelper workdir = new WorkdirHelper();
        workdir.setToolkitsDirectory(".jme-toolkit");
        workdir.setReleaseDirectory("1.0");
        workdir.setWorkDirectory("work");
        parser.setWorkdirHelper(workdir);
        parser.processArguments(new String[] {"-XrunKDP:port=7000", "-Xdescriptor:a.jad"});

        // The debugger's port comes from port=7000; the port after -port is only checked to be at
        // least 2800.
        assertEquals(7000, parser.getJdwpPortNumber());
        assertEquals("--", vm.get(0));
        assertEquals("-debugger", vm.get(1));
        assertEquals("-port", vm.get(2));
        assertTrue(Integer.parseInt(vm.get(3)) >= 2800);
        assertEquals("-Xdescriptor:a.jad", vm.get(4));
    }
}
