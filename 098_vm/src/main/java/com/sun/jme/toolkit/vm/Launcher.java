/*
 * Runs the VM executable on a background thread through Lime and an AbstractProcessRunner, and
 * shuts it down on request. The setters must be called before start, because the thread reads the
 * executable, argument list, working directory, Lime, return code and latch. When the process
 * ends, its exit code goes into the shared AtomicInteger and the latch is counted down, so a
 * waiting thread learns that the VM has finished. stop asks the VM to shut down through the event
 * manager and destroys the process if it outlives the timeout. It then disconnects Lime and
 * finalizes the window system under Lime's lock.
 */
package com.sun.jme.toolkit.vm;

import com.sun.jme.emulator.events.spi.EventManagerSpi;
import com.sun.jme.toolkit.util.process.AbstractProcessRunner;
import com.sun.kvem.Lime;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class Launcher implements ProcessLauncher {
        
    // stop timeout
    private static final int TIMEOUT = 3000;
    
    private static final Logger LOGGER = Logger.getLogger(Launcher.class);
    
    private CountDownLatch    shutdownLatch;
    private AtomicInteger     returnCode;
    private File              executable;
    private String            workingDirectory;
    private Lime          lime;
    private KVMDeviceInterface  deviceInterface;
    private EventManagerSpi   eventManager;    
    /**
     * Argument order here is the argv order passed to the VM.
     */
    private transient List<String> argList = new ArrayList<String>();
    private transient Thread  thread;
    private transient AbstractProcessRunner runner;

    public Launcher() {
    }
    
    public void setReturnCode(AtomicInteger value) {
        returnCode = value;
    }
    
    public void setLime(Lime value) {
        lime = value;
    }
    
    public void setDeviceInterface(KVMDeviceInterface value) {
        deviceInterface = value;
    }
    
    public void setExecutable(File value) {
        executable = value;
    }
    
    public void setWorkingDirectory(String value) {
        workingDirectory = value;
    }
    
    public void setShutdownLatch(CountDownLatch latch) {
        shutdownLatch = latch;
    }
    
    public void setEventManager(EventManagerSpi eventManager) {
        this.eventManager = eventManager;
    }
    
    /**
     * Always returns null, so callers get no stream to the VM process.
     */
    public OutputStream getOutputStream() throws InterruptedException {
        return null;
    }
    
    public void appendArgument(String argument) {
        argList.add(argument);
    }
    
    /**
     * Each call inserts at index 0, so prepending "a" and then "b" gives [b, a, ...].
     */
    public void prependArgument(String argument) {
        argList.add(0, argument);        
    }
    
    public void appendArguments(Collection<String> aguments) {
        argList.addAll(aguments);
    }
    
    public void prependArguments(Collection<String> arguments) {
        argList.addAll(0, arguments);        
    }
        
    /**
     * Starts KVM.
     */
    public void start() throws IOException {
        thread = new Thread(new Runnable() {
            public void run() {
                LOGGER.debug("Running the VM, argv = " + argList);
                LOGGER.debug("Using executable: " + executable);
                // The list is copied to an array only when the thread runs, and no wrapper
                // arguments are passed.
                int ret = runKVM(executable.getAbsolutePath(), argList.toArray(new String[argList.size()]), null, workingDirectory);
                LOGGER.debug("VM returned " + ret);
                
                // The code is set before the latch is released, so a thread woken by countDown
                // reads the final value.
                returnCode.set(ret);
                shutdownLatch.countDown();        
            }
    
            // Runs kvm, and waits for it to finish
            int runKVM(String executable, String[] argv, String[] wrapper_argv, String workingDirPath) {        
                try {
                    File workingDir = new File(workingDirPath);
                    // This creates missing parent directories too, and its result is ignored. A
                    // null path makes the File constructor throw, and the catch block turns that
                    // into exit code 1.
                    workingDir.mkdirs();
                                         
                    // The runner is kept in a field so that stop can wait for or destroy the
                    // process.
                    runner = new AbstractProcessRunner() {

                        private Logger vmLogger = Logger.getLogger("VM");
                        
                        // Lime starts the process; the runner does not start it directly.
                        protected Process startProcess() throws IOException {
                            return lime.runClient(executable, argv, wrapper_argv, workingDir);
                        }

                        // Each output line from the VM is logged at info level under the "VM"
                        // logger.
                        protected void handleOutput(String line) {
                            vmLogger.info(line);
                        }
                        
                    };
                    
                    runner.start();
                    
                    return runner.getExitValue();
                } catch (Exception e) {
                    System.err.println("Error running executable " + executable);
                    e.printStackTrace();
                    return 1;
                } 
            }        
        });
        
        thread.setName("VM Executor");
        thread.start();
    }   

    public void stop() {

        synchronized(this) {
            // The shutdown event gives the VM a chance to exit cleanly before any forced stop.
            eventManager.injectShutdownEvent();
            try {            
                // If the runner has not been created yet, the wait and forced stop are skipped.
                if (runner != null && !runner.waitForProcessTerminated(TIMEOUT)) {
                    LOGGER.debug("Destroying VM process");
                    runner.stop();
                    runner = null;
                }
            } catch (InterruptedException e){
                LOGGER.warn(e, e);
            }
            synchronized(this) {
                if (lime != null) {
                    LOGGER.debug("Disconnecting Lime");
                    lime.disconnect();
                    // The window system is finalized while holding Lime's lock, after the
                    // disconnect.
                    synchronized(lime.getLock()) {
                        if (deviceInterface != null) {
                            deviceInterface.finalizeWindowSystem();
                        }
                    }
                    // Clearing the field means a later stop skips the disconnect.
                    lime = null;
                }            
            }
        } 
        thread.interrupt();
        thread = null;
    }
}
