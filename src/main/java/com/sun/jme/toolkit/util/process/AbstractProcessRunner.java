/*
 * Runs an external process that a subclass starts, and passes each line of its standard output and
 * standard error to handleOutput on two reader threads. A third thread runs this object's run
 * method and waits for the process to end. start must be called first, because it launches the
 * process, both readers and that watcher. When the process ends, the watcher records the exit
 * value and notifies the optional listener. It then takes this object's lock to mark the runner
 * stopped and drop its process and reader references. stop, getExitValue and
 * waitForProcessTerminated all wait on the watcher thread.
 */
package com.sun.jme.toolkit.util.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public abstract class AbstractProcessRunner implements Runnable
{
    private static final Logger logger =
        Logger.getLogger(AbstractProcessRunner.class);
    
    private final ProcessListener listener;
    private Process process;
    private StreamConsumerThread stdoutConsumerThread;
    private StreamConsumerThread stderrConsumerThread;
    private Thread stopDetectionThread;
    /**
     * Guarded by this object's monitor, and set to true only by the watcher once the process has
     * ended, so a later stop returns at once.
     */
    private boolean stopped;
    /**
     * Written by the watcher before it ends, so callers that join the watcher first see the final
     * value.
     */
    private int exitValue;
    
    public AbstractProcessRunner() {
        this(null);
    }
    
    public AbstractProcessRunner(ProcessListener listener) {
        this.listener = listener;
    }
    
    public void start() throws IOException {
        process = startProcess();
        stdoutConsumerThread = new StreamConsumerThread(
                                        process.getInputStream());
        stderrConsumerThread = new StreamConsumerThread(
                                        process.getErrorStream());
        stdoutConsumerThread.start();
        stderrConsumerThread.start();
        stopped = false;
        stopDetectionThread = new Thread(this);
        stopDetectionThread.start();
    }
    
    public void stop() {
        // The lock stops destroy from running while the watcher is clearing process; once stopped
        // is true, process is already null.
        synchronized(this) {
            if (stopped) {
                return;
            }
            process.destroy();
        }
        try {
            // Joining the watcher means stop returns only after the exit value is recorded and the
            // listener has been called.
            stopDetectionThread.join();
        }
        catch (InterruptedException e) {
            // Ignore.
        }
        logger.debug("Stopping done.");
    }
    
    public void run() {
        // Wait for the process to terminate.
        try {
            process.waitFor();
        }
        catch (InterruptedException e) {
            // Ignore, we should always catch the case when the process
            // ends some other way.
        }
        
        exitValue = process.exitValue();
        if (listener != null) {
            listener.processTerminated(this, exitValue);
        }
        
        // Make sure that the stop method (possibly invoked asynchronously
        // from another thread) returns to avoid possible deadlock.
        synchronized(this) {
            stopped = true;
            process = null;
            stdoutConsumerThread = null;
            stderrConsumerThread = null;
        }
    }
    
    /**
     * Waits for the process to end and returns its exit value.
     */
    public int getExitValue() throws InterruptedException {
        stopDetectionThread.join();
        return exitValue;
    }

    /**
     * @return whether the process ended within the timeout, in milliseconds
     */
    public boolean waitForProcessTerminated(long timeout) throws InterruptedException {
        stopDetectionThread.join(timeout);
        // Example: with timeout 500 and the process still running after 500 ms, join returns while
        // the watcher is alive, so the result is false.
        return !stopDetectionThread.isAlive();
    }

    protected abstract Process startProcess() throws IOException;
    
    /**
     * Called from both reader threads, possibly at the same time, once per line and without the
     * line terminator.
     */
    protected abstract void handleOutput(String output);
    
    private final class StreamConsumerThread extends Thread
    {
        private final BufferedReader reader;
        /**
         * Set once the reader is closed, so a second cleanup call does nothing.
         */
        private boolean stop;
        
        public StreamConsumerThread(InputStream stream) {
            reader = new BufferedReader(new InputStreamReader(stream));
        }
        
        @Override
        public void run() {
            try {
                String line = reader.readLine();
                // The loop ends when readLine returns null at end of stream, which happens once
                // the process closes that stream.
                while (line != null) {
                    handleOutput(line);
                    line = reader.readLine();
                }
            }
            catch (IOException e) {
                logger.debug("Got an IOException while consuming " +
                        "stream!", e);
            }
            
            cleanup();
            
            logger.debug("Stream consumer thread finished.");
        }
        
        public void finish() {
            cleanup();
            try {
                join();
            }
            catch (InterruptedException e) {
                // Ignore.
            }
        }
        
        /**
         * The method is synchronized and checks stop, so the reader is closed once even if cleanup
         * is called from two threads.
         */
        private synchronized void cleanup() {
            if (!stop) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                    logger.debug("Exception while closing the " +
                            "consumer stream!", e);
                }
                stop = true;
            }
        }
    }
}
