package com.sun.kvem.sublime;

/**
 * Hands each request to the first executor that accepts it. When no executor accepts, it adds and
 * starts a new one. The method is static and synchronized, so scanning the array and growing it
 * never overlap.
 */
public class SublimeExecutorPool {
    
    private static SublimeExecutor[] executors = new SublimeExecutor[1]; 
    
    public synchronized static void processRequest(byte[] request) throws InterruptedException {                
        int i = 0;
        // Slots fill in order, so the first null slot ends the list of live executors.
        while ((i < executors.length) && (executors[i] != null)) {                        
            if (executors[i].tryProcessRequest(request)) {                 
                return;
            }
            i++;
        }  
               
        // When every slot is busy, the array doubles, so 1 slot becomes 2 and then 4.
        if (i == executors.length) {
            SublimeExecutor[] newExecutors = new SublimeExecutor[executors.length * 2];
            System.arraycopy(executors, 0, newExecutors, 0, executors.length); 
            executors = newExecutors;
        }
        executors[i] = new SublimeExecutor();

        executors[i].start();
        executors[i].tryProcessRequest(request);
    }
}
