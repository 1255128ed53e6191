package com.sun.jme.toolkit.bridge.memorymonitor;

import com.sun.jme.remoting.CommException;
import com.sun.jme.services.memorymonitor.MemoryMonitorDataListener;
import com.sun.jme.services.memorymonitor.MemoryMonitorService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * MemoryMonitorAdapter
 * This is an adaptor of the client MemoryMonitorService to the JME's MemoryMonitorService thereby having only one data source
 * (the JME monitor impl) for possibly more than one data sinks (listeners).
 * <pre class="impl">
 * Implementation Details: This class is useful for having only one backend hooked up to the JME MemoryMonitorService
 * for possibly more than one listener. This class basically copies the entire updates from the JME iso into the client 
 * vm and feeds them to the listeners.
 * </pre>
 */
public class MemoryMonitorAdapter implements MemoryMonitorAdapterMBean {
    private final Logger logger = Logger.getLogger(MemoryMonitorAdapter.class);
    
    private MemoryMonitorService memoryMonitorJmeService;
    private MemoryMonitorDataListener jmeDataListener = new JmeMemoryMonitorDataListener();
    private List<com.sun.jme.toolkit.device.memorymonitor.api.MemoryMonitorDataListener> listeners = new CopyOnWriteArrayList<com.sun.jme.toolkit.device.memorymonitor.api.MemoryMonitorDataListener>();
    /**
     * Synchronized because the backend listener adds items while the polling thread reads and
     * removes them.
     */
    private List<byte[]> datas = Collections.synchronizedList(new ArrayList<byte[]>());
    private ExecutorService executorService;
    private AtomicBoolean currentIsolateChanged = new AtomicBoolean(false);
    /**
     * -1 until the backend reports an isolate change.
     */
    private AtomicInteger isolateId = new AtomicInteger(-1);;
    
    /**
     * Instantiates the client memory monitor adaptor using the passed in reference to the JME MemoryMonitorService
     * @param memoryMonitorJmeService the reference to the JME MemoryMonitorService backend that this adaptor listens to.
     */
    public MemoryMonitorAdapter(MemoryMonitorService memoryMonitorJmeService) {
        this.memoryMonitorJmeService = memoryMonitorJmeService;
    }

    /**
     * Add the listener for memory usage update runs. 
     * This adaptor ensures that the memory usage runs are pulled from the backend
     * when there is at least one listener. Removing all the listeners will also stop the 
     * backend memory usage updates from queuing.   
     * @param listener the data listener to add
     */
    public synchronized void addDataListener(com.sun.jme.toolkit.device.memorymonitor.api.MemoryMonitorDataListener listener) {
        try {
            listeners.add(listener);
            // Polling starts only when the first listener is added.
            if(listeners.size()==1) 
                startMonitor_(true);
        } catch (CommException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Remove the listener for memory usage update runs. 
     * This adaptor ensures that the memory usage runs are pulled from the backend
     * when there is at least one listener. Removing all the listeners will also stop the 
     * backend memory usage updates from queuing.   
     * If this is listener is not in the current list of listeners, then it is ignored.
     * @param listener the data listener to remove
     */
    public synchronized void removeDataListener(com.sun.jme.toolkit.device.memorymonitor.api.MemoryMonitorDataListener listener) {
        try {
            listeners.remove(listener);
            // Polling and the backend listener are released when the last listener goes.
            if(listeners.size()==0) 
                stopMonitor_(true);
        } catch (CommException e) {
            // The listener is already removed, so only the backend failure is logged.
            logger.error("Couldn't remove a MemoryMonitorDataListener ", e);
        }
    }    
    
    /**
     * Instruct the backend to start the memory monitor and also poll for updates from it
     */
    public synchronized void startMonitor() {
        try {
            // Polling starts before the backend is told to start; the backend listener is not
            // registered here.
            startMonitor_(false);
            memoryMonitorJmeService.startMonitor();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }        
    }
    
    /**
     * Instruct the backend to stop the memory monitor and also stop polling for updates from it
     */
    public synchronized void stopMonitor() {
        try {
            // The backend is stopped before polling stops.
            memoryMonitorJmeService.stopMonitor();
            stopMonitor_(false);
        } catch (CommException e) {
            throw new RuntimeException(e);
        }  
    }
    
    /**
     * Clears all listeners and stops polling, ignoring communication failures with the backend
     */
    public synchronized void stop() {
        try {
            listeners.clear();
            stopMonitor_(true);
        } catch (CommException e) {
        }        
    }    
    
    private void startMonitor_(boolean withJmeListener) throws CommException {
        if(executorService==null) {
            // Reset so that data or an isolate change left over from an earlier run is not sent to
            // the new listeners.
            datas.clear();
            currentIsolateChanged.set(false);
            isolateId.set(-1);
            executorService = Executors.newSingleThreadExecutor(); 
            // The runnable keeps its own executor reference, so a loop from an earlier run still
            // stops when that executor is shut down, even after the field is cleared or replaced.
            executorService.execute(new MemoryMonitorRunnable(executorService));
            if(withJmeListener)
                memoryMonitorJmeService.setDataListener(jmeDataListener);
        }
    }
    
    private void stopMonitor_(boolean withJmeListener) throws CommException {
        if(executorService!=null) {
            if(withJmeListener)
                memoryMonitorJmeService.setDataListener(null);
            executorService.shutdown();
            executorService = null;
        }
    }
    
    private class JmeMemoryMonitorDataListener implements MemoryMonitorDataListener {
        public void processMemoryMonitorData(byte[] data) throws CommException {
            datas.add(data);
        }

        public void currentIsolateChanged(int id) throws CommException {
            isolateId.set(id);
            currentIsolateChanged.set(true);
        }
    }  
    
    private class MemoryMonitorRunnable implements Runnable {
        private final ExecutorService executorServiceLocal;
        private MemoryMonitorRunnable(ExecutorService executorServiceLocal) {
            this.executorServiceLocal = executorServiceLocal;
        }
        
        public void run() {
            // Any data queued before this thread begins running is discarded.
            datas.clear();
            // Shutdown does not interrupt the thread; the loop sees it on its next pass, within
            // about one 10 ms sleep.
            while(!executorServiceLocal.isShutdown()) {
                try {
                    if(datas.size()>0) {
                        for(com.sun.jme.toolkit.device.memorymonitor.api.MemoryMonitorDataListener listener : listeners) {
                                // Each listener gets the head item before it is removed; if a
                                // listener throws, the item stays at the head and is sent to every
                                // listener again on the next pass.
                                listener.processMemoryMonitorData(datas.get(0));
                        }
                        datas.remove(0);
                    }
                    // Only the latest isolate id is sent; several changes between two passes reach
                    // listeners as a single call.
                    if(currentIsolateChanged.get()) {
                        for(com.sun.jme.toolkit.device.memorymonitor.api.MemoryMonitorDataListener listener : listeners) {
                            listener.currentIsolateChanged(isolateId.get());
                        }                        
                        currentIsolateChanged.set(false);
                    }
                    // Only one data item is handed on per pass, so at 10 ms per pass at most about
                    // 100 items per second reach the listeners.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                catch (Exception e) {
                    logger.error("Unexpected exception when transferring data from memory monitor service to listeners", e);
                }
            }
        }
    }
}
