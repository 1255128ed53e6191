/*
 * Adds extra command-line arguments to a launcher before it runs. create() splits the configured
 * prepend and append strings into argument lists, filling in port placeholders, and puts them
 * before or after the launcher's other arguments. The networking and launcher setters must be
 * called before create(); a null prepend or append string is skipped. start() only prints a
 * message and stop() does nothing.
 */
package com.sun.kvem.cdc;

import com.sun.jme.toolkit.remoting.bridge.JavameNetworking;
import com.sun.jme.toolkit.util.CmdLineSplitter;
import com.sun.jme.toolkit.vm.Launcher;

import java.util.List;

import org.apache.log4j.Logger;

public class JavameCommunicator {
    private static final Logger LOGGER = Logger.getLogger(JavameCommunicator.class);

    private JavameNetworking javameNetworking;
    private Launcher kvm;
    private String prependArguments;
    private String appendArguments;

    public void setJavameNetworking(JavameNetworking javameNetworking) {
        this.javameNetworking = javameNetworking;
    }

    public void setKvm(Launcher kvm) {
        this.kvm = kvm;
    }

    public void setPrependArguments(String prependArguments) {
        this.prependArguments = prependArguments;
    }

    public void setAppendArguments(String appendArguments) {
        this.appendArguments = appendArguments;
    }

    public void create() throws Exception {
        CmdLineSplitter splitter = new CmdLineSplitter();
        // substitute port placeholders in the argument strings
        splitter.setProperty("%REMOTING_PORT%", "0");
        // %REMOTING_PORT% always becomes 0, while %NOTIFICATION_PORT% takes the local port of the
        // notification server socket, so that socket must already be bound (an unbound
        // ServerSocket reports -1).
        splitter.setProperty("%NOTIFICATION_PORT%", Integer.toString(javameNetworking.getNotificationServerSocket().getLocalPort()));

        if (prependArguments != null) {
            List list = splitter.splitCommandLine(prependArguments);
            kvm.prependArguments(list);
        }
        if (appendArguments != null) {
            List list = splitter.splitCommandLine(appendArguments);
            kvm.appendArguments(list);
        }
    }


    public void start() throws Exception {
        System.out.println("===> Starting remoting service");
    }

    public void stop() throws Exception {
    }
}
