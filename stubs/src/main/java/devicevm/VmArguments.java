package devicevm;

import com.sun.jme.toolkit.vm.Launcher;
import com.sun.jme.toolkit.vm.ProcessLauncher;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in (stubs/) for the command line of the device's VM: the VM stand-in runs in a Java VM,
 * so the arguments the emulator gives the device's VM ("--" first, then its options and the
 * application's) go after the stand-in's main class, where they reach DeviceVm.main.
 */
public class VmArguments implements ProcessLauncher {
    private final List<String> arguments = new ArrayList<String>();
    private Launcher launcher;

    public void setLauncher(Launcher launcher) {
        this.launcher = launcher;
    }

    public void appendArgument(String argument) {
        arguments.add(argument);
    }

    public void prependArgument(String argument) {
        arguments.add(0, argument);
    }

    public void appendArguments(Collection<String> more) {
        arguments.addAll(more);
    }

    public void prependArguments(Collection<String> more) {
        arguments.addAll(0, more);
    }

    public void shutdown() {
        launcher.shutdown();
    }

    public OutputStream getOutputStream() throws InterruptedException {
        return launcher.getOutputStream();
    }

    public void start() {
        launcher.appendArguments(arguments);
    }
}
