/*
 * Runs the VM executable as a child process on a background thread and reports its exit code and
 * completion through objects the caller supplies. The setters provide the executable, working
 * directory, Lime connection, device interface, return-code holder and shutdown latch. create()
 * must come before start(), because runKVM counts down the startup latch that getOutputStream()
 * waits on. The worker thread stores the exit code in returnCode and then counts down
 * shutdownLatch. stopKVM() ends the process early, and shutdown() releases waiters after a
 * timeout. Teardown goes through disconnectLime(), which acts only while lime is still set.
 */
package com.sun.jme.toolkit.vm;

import com.sun.kvem.Lime;
import com.sun.kvem.environment.ChildProcess;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class Launcher implements Runnable, ProcessLauncher {
  private static final Logger LOGGER = Logger.getLogger(Launcher.class);


  private transient Thread thread;
  private transient List<String> argList = new ArrayList<String>();
  private transient CountDownLatch startupLatch;
  private transient CountDownLatch shutdownLatch;
  private transient AtomicInteger returnCode;
  private transient Process kvmProcess;

  /**
   * Milliseconds shutdown() waits before releasing shutdownLatch, giving the VM three seconds to
   * exit by itself.
   */
  private static final int TIMEOUT = 3000;

  private File executable;
  private String workingDirectory;
  private Lime lime;
  private KVMDeviceInterface deviceInterface;


  // Passed-in or set-up resources
  public void setReturnCode(AtomicInteger returnCode) {
    this.returnCode = returnCode;
  }

  public void setLime(Lime lime) {
    this.lime = lime;
  }

  public void setDeviceInterface(KVMDeviceInterface deviceInterface) {
    this.deviceInterface = deviceInterface;
  }

  public void setExecutable(File f) {
    this.executable = f;
  }

  public void setWorkingDirectory(String workingDirectory) {
    this.workingDirectory = workingDirectory;
  }

  public void setShutdownLatch(CountDownLatch shutdownLatch) {
    this.shutdownLatch = shutdownLatch;
  }

  // Lifecycle methods
  public void create() {
    this.startupLatch = new CountDownLatch(1);
  }

  public void destroy() {
    this.startupLatch = null;
  }

  public OutputStream getOutputStream() throws InterruptedException {
    // Blocks until runKVM counts the latch down, either right after launching the process or in
    // its finally block when launching throws.
    startupLatch.await();
    return this.kvmProcess.getOutputStream();
  }


  // Action methods
  public void appendArgument(String arg) {
    this.argList.add(arg);
  }

  public void prependArgument(String arg) {
    // Each prepend goes to index 0, so successive prepends end up in reverse call order.
    this.argList.add(0, arg);
  }

  public void appendArguments(Collection<String> args) {
    this.argList.addAll(args);
  }

  public void prependArguments(Collection<String> args) {
    this.argList.addAll(0, args);
  }

  public void start() throws IOException {
    thread = new Thread(this, "VM Executor");
    thread.start();
  }

  public void stop() {
    stopKVM();
    thread.interrupt();
    thread = null;
  }

  public void run() {
    LOGGER.debug("Running the VM, argv = " + argList);
    LOGGER.debug("Using executable: " + executable);
    int rc = runKVM(executable.getAbsolutePath(),
            (String[])argList.toArray(new String[argList.size()]),
            null,
            workingDirectory);
    LOGGER.debug("VM returned " + rc);
    // The exit code is published before shutdownLatch is released, so a waiter sees it as soon as
    // await returns.
    returnCode.set(rc);
    shutdownLatch.countDown();
  }

  public int runKVM(String executablePath, String [] args, String[] env, String dir) {
    try {
      // dir must be non-null; mkdirs also creates any missing parent directories.
      File directory = new File(dir);
      directory.mkdirs();
      this.kvmProcess = new ChildProcess(lime.runClient(executablePath, args, env, directory));
      startupLatch.countDown();

      int result;
      while (true) {
        try {
          // Interrupts, for example from stop(), are swallowed and the wait is retried. If stopKVM
          // has nulled kvmProcess, this throws NullPointerException, which ends the wait with 0.
          result = this.kvmProcess.waitFor();
          break;
        }
        catch (InterruptedException ex) {
          continue;
        }
        catch (NullPointerException ex) {
          return 0;
        }
      }

      return result;
    } catch (IOException e) {
      System.err.println("Error running executable " + executablePath);
      e.printStackTrace();
      return 1;
    } finally {
      // Counting down here too releases getOutputStream() waiters when launching throws; counting
      // down a latch already at zero has no effect.
      startupLatch.countDown();
      disconnectLime();
    }
  }

  public void shutdown() {
    // force the process into a shutdown state
    Thread thread = new Thread("VM Shutdown") {
        public void run() {
          try {
            Thread.sleep(TIMEOUT);
            LOGGER.debug("Forcing the VM to shut down");
            // Releases waiters whether or not the VM has exited; this thread never touches
            // returnCode.
            shutdownLatch.countDown();
          } catch (InterruptedException ignored) { }
        }
      };
    thread.start();
  }


  protected synchronized void finalize() {
      stopKVM();
  }

  public synchronized void stopKVM() {
    if (kvmProcess != null) {
      LOGGER.debug("Destroying VM process");
      kvmProcess.destroy();
      kvmProcess = null;
    }
    disconnectLime();
  }

  private synchronized void disconnectLime() {
    if (lime != null) {
      LOGGER.debug("Disconnecting Lime");
      lime.disconnect();
      // Window-system finalization runs while holding Lime's lock, so it is serialized with other
      // code that holds that lock.
      synchronized (lime.getLock()) {
          if (deviceInterface != null) {
              deviceInterface.finalizeWindowSystem();
          }
      }
      // Once lime is null, later calls from stopKVM, runKVM's finally block or finalize skip the
      // disconnect.
      lime = null;
    }
  }
}
