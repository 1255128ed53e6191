/*
 * Wraps an already started Process so that it is destroyed when the JVM exits, and its stdout and
 * stderr are copied to System.out and System.err and logged to the "VM" logger. The first instance
 * creates the shared static process list and registers the shutdown hook. Each instance adds its
 * process to that list, and a watcher thread removes the process once it exits. Every Process
 * method forwards to the wrapped process.
 */
package com.sun.kvem.environment;

import com.sun.jme.toolkit.util.LoggingStreamCopier;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ChildProcess extends Process
{
    private final Process process;
    private static ArrayList processList;

    public ChildProcess( Process process ) {
        this.process = process;
        // Locking on the class makes concurrent first constructions create only one list and
        // register only one hook.
        synchronized( ChildProcess.class ) {
            if( processList == null ) {
                processList = new ArrayList();
                Thread vmShutdownHook =
                    new Thread( new ShutdownHook() );
                Runtime.getRuntime().addShutdownHook( vmShutdownHook );
            }
        }
        synchronized( processList ) {
            processList.add(this.process);
        }
        Runnable rm = new Runnable() {
                public void run() {
                    // waitFor is retried after an interrupt, so the process is removed from the
                    // list only after it has really exited.
                    while( true ) {
                        try {
                            process.waitFor();
                            synchronized( processList ) {
                                processList.remove(process);
                            }
                            break;
                        } catch( InterruptedException ie ) {
                        }
                    }
                }
            };
        new Thread(rm, "Child process shutdown hook").start();

        Runnable stdout = new LoggingStreamCopier(this.process.getInputStream(), System.out,false,Logger.getLogger("VM"),Level.INFO);
        // The stderr copier turns on StreamCopier's output replacement and logs at ERROR, while
        // stdout is copied unchanged and logged at INFO.
        Runnable stderr = new LoggingStreamCopier(this.process.getErrorStream(), System.err,true,Logger.getLogger("VM"),Level.ERROR);
        
        new Thread(stdout, "Child process stdout copier").start();
        new Thread(stderr, "Child process stderr copier").start();
    }
    public InputStream getErrorStream() {
        return process.getErrorStream();
    }
    public InputStream getInputStream() {
        return process.getInputStream();
    }
    public OutputStream getOutputStream() {
        return process.getOutputStream();
    }
    public void destroy() {
        process.destroy();
    }
    public int exitValue() {
        return process.exitValue();
    }
    public int waitFor() throws InterruptedException {
        return process.waitFor();
    }

    private static class ShutdownHook implements Runnable 
    {
        public void run() {
            // The list lock is held while children are destroyed, so no watcher thread can remove
            // an entry mid-iteration. A RuntimeException from one child is swallowed so that the
            // rest are still destroyed.
            synchronized( processList ) {
                for( Iterator iter = processList.iterator(); iter.hasNext(); ) {
                    Process child = (Process) iter.next();
                    try {
                        child.destroy();
                    } catch( RuntimeException re ) {
                    }
                }
            }
        }
    }
}
