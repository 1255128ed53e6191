/*
 * Turns a byte stream of memory monitor records, queued in chunks through
 * processMemoryMonitorData, into allocation, free, move, heap, garbage collection and isolate
 * events for the registered listeners. start launches one background thread that reads through
 * BinaryParserInputStream and calls parseStream once per record until stop shuts the executor
 * down. BinaryParserInputStream drains the queued chunks in arrival order and waits when none are
 * queued. Each record is a one-byte tag followed by little-endian four-byte integers,
 * zero-terminated names or a single byte. The current task, thread, call stack and the
 * address-keyed allocation table are kept in fields that init resets before each start.
 */
package com.sun.jme.toolkit.device.memorymonitor.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parses the binary memory monitor data stream and notifies the allocation listeners.
 */
public class BinaryParser implements MemoryMonitorDataListener {

    private final Logger logger = Logger.getLogger(BinaryParser.class.getName());
    private final static int NOT_DEFINED = -1;
    /**
     * Chunks are added here on the caller's thread and removed from the front by the parser
     * thread, so arrival order is the parse order.
     */
    private List<byte[]> datas = Collections.synchronizedList(new ArrayList<byte[]>());
    private Collection<AllocationListener> allocationListeners = new ArrayList<AllocationListener>();
    private Collection<FailureListener> failureListeners = new ArrayList<FailureListener>();
    /**
     * Set by the latest 't' record and stamped on each new allocation; NOT_DEFINED until the first
     * such record.
     */
    private int currentTaskId;
    private int currentThreadId;
    /**
     * Last frame name seen at each stack depth, used when an 'F' record sends an empty name to
     * mean the frame is unchanged.
     */
    private String[] previousStack = new String[1000];
    /**
     * Frames read since the last 't' record; prevStack holds the copy handed to listeners with a
     * completed allocation.
     */
    private List<String> currentStack = new ArrayList<String>();
    private List<String> prevStack = new ArrayList<String>();
    /**
     * Live allocations keyed by address; the tree order lets the 'a' case find the highest address
     * with lastKey.
     */
    private SortedMap<Integer, Allocation> allocationsByAddress = new TreeMap<Integer, Allocation>();
    private int stackDepth;
    /**
     * Bytes consumed so far, reported in the parse error message to locate a bad tag.
     */
    private int count;
    private long gcBottom;
    private long gcTop;
    private ExecutorService executorService;

    public BinaryParser(){
        init();
    }
    
    public void addFailureListener(FailureListener failureListener){
        failureListeners.add(failureListener);
    }

    public void addAllocationListener(AllocationListener allocationListener) {
        allocationListeners.add(allocationListener);
    }

    public void removeAllocationListener(AllocationListener allocationListener) {
        allocationListeners.remove(allocationListener);
    }

    public void currentIsolateChanged(int newIsolate) {
        for (AllocationListener allocationListener : allocationListeners) {
            allocationListener.currentIsolateChanged(newIsolate);
            
        }
    }

    public void start() {
        // A non-null executor means a parse loop is already running, so repeated calls do nothing.
        if (executorService == null) {
            // Resets state and discards chunks queued before this start, so a restart begins with
            // an empty allocation table.
            init();
            final ExecutorService executorServiceLocal = Executors.newSingleThreadExecutor();
            executorService = executorServiceLocal;
            executorServiceLocal.execute(new Runnable() {

                 public void run() {
                    BinaryParserInputStream inputStream = new BinaryParserInputStream();
                    // The stream polls this executor and returns -1 once it is shut down, which
                    // ends the loop through parseStream returning false.
                    inputStream.owner = executorServiceLocal;
                    while (true) {
                        if (executorServiceLocal.isShutdown()) {
                            break;
                        }
                        try {
                            if (!parseStream(inputStream)) {
                                break;
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Unexpected exception when memory monitor stream parsing: " + e);
                            logger.log(Level.SEVERE, "Unexpected exception when memory monitor stream parsing: " + Arrays.asList(e.getStackTrace()));
                            for (FailureListener failureListener : failureListeners) {
                                failureListener.failureOcurred();
                            }
                        }

                    }
                }
            });

        }
    }

    public void stop() {
        if (executorService != null) {
            executorService.shutdown();
            try {
                // Waits up to five seconds for the loop, which checks for shutdown between records
                // and while waiting for data; an interruption just ends the wait.
                executorService.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            // Cleared so a later start creates a fresh executor and resets state.
            executorService = null;
        }
    }

    public void processMemoryMonitorData(byte [] data){
        datas.add(data);
    }

    private void init() {
        currentTaskId = NOT_DEFINED;
        currentThreadId = NOT_DEFINED;
        allocationsByAddress.clear();
        currentStack.clear();
        prevStack.clear();
        stackDepth = 0;
        count = 0;
        gcBottom = 0;
        gcTop = 0;
        datas.clear();
    }

    /**
     * Reads one record and returns false only when the stream reports its end; an unknown tag
     * throws IllegalStateException.
     */
    private boolean parseStream(InputStream inputStream) throws IOException {
        int ident = inputStream.read();
        count++;
        if (ident == -1){
            return false;
        }
        switch ((char)ident) {
            case 'A': {
                int isolateId = readInt(inputStream);
                // Allocations that arrived with no task yet are given the isolate whose dump just
                // ended; ones already tagged are skipped, since setTaskId rejects a second
                // assignment.
                for (Allocation allocation : allocationsByAddress.values()) {
                    if (allocation.getTaskId() == NOT_DEFINED) {
                        allocation.setTaskId(isolateId);
                    }
                }
                for (AllocationListener allocationListener : allocationListeners) {
                    allocationListener.isolateDumpEnded(isolateId);
                }
                break;
            }
            case 'F': {
                String sourceLocation = readName(inputStream);
                // An empty name repeats the frame last seen at this depth, a non-empty one
                // replaces it; after 's' with 3, three 'F' records fill depths 3, 2 and 1.
                if ("".equals(sourceLocation)) {
                    sourceLocation = previousStack[stackDepth];
                } else {
                    previousStack[stackDepth] = sourceLocation;
                }
                currentStack.add(sourceLocation);
                stackDepth--;
                break;
            }
            case 'H':
            case 'n': {
                break;
            }
            case 'a': {
                Integer address = readInt(inputStream);
                String className = readName(inputStream);
                // The entry at the highest address is completed here: with it at 1000 and a new
                // object at 1024 its size becomes 24, and listeners receive it with prevStack, the
                // frames copied at the previous 'a' or 't' record.
                if (allocationsByAddress.size() > 0) {
                    Integer previousAddress = allocationsByAddress.lastKey();
                    Allocation allocation = allocationsByAddress.get(previousAddress);
                    // the size of the previous allocation is only known once the next address arrives
                    if (allocation != null && allocation.getSize() == NOT_DEFINED) {
                        allocationsByAddress.remove(previousAddress);
                        // Allocation has no size setter, so a new object with the computed size
                        // replaces the old one under the same key.
                        Allocation newAllocation = new Allocation(allocation.getClassName(), address - previousAddress, allocation.getTaskId(), allocation.getThreadId());
                        allocationsByAddress.put(previousAddress, newAllocation);
                        for (AllocationListener allocationListener : allocationListeners) {
                            allocationListener.allocatedObject(previousAddress, newAllocation.getClassName(), newAllocation.getSize(), newAllocation.getTaskId(), newAllocation.getThreadId(), prevStack);
                        }
                    }
                }
                // Snapshot of the current frames, kept for when this allocation's size becomes
                // known on the next 'a'.
                prevStack.clear();
                prevStack.addAll(currentStack);
                // Size stays NOT_DEFINED until the next 'a' record is read.
                allocationsByAddress.put(address, new Allocation(className, NOT_DEFINED, currentTaskId, currentThreadId));
                break;
            }
            case 'f': {
                Integer address = readInt(inputStream);
                // A negative task id means no 't' record has set a task yet.
                if (currentTaskId < 0) {
                    logger.log(Level.FINE, "Freeing on dump allocations");
                }
                // Listeners get the stored size, which is still NOT_DEFINED if no later allocation
                // was read.
                Allocation allocation = allocationsByAddress.remove(address);
                if (allocation != null) {
                    for (AllocationListener allocationListener : allocationListeners) {
                        allocationListener.freedObject(address, allocation.getClassName(), allocation.getSize(), allocation.getTaskId(), allocation.getThreadId());
                    }                    
                }else{
                    logger.log(Level.FINE, "Couldn't free non-existing allocation: " + address);
                }
                break;
            }
            case 'G': {
                int gcValue = readInt(inputStream);
                for (AllocationListener allocationListener : allocationListeners) {
                    allocationListener.finishedGarbageCollector(gcBottom,gcTop,gcValue);
                }
                break;
            }
            case 'g': {
                // Bounds from 'g' are held until a 'G' record reports them together with its
                // value.
                gcBottom = readInt(inputStream);
                gcTop = readInt(inputStream);
                break;
            }
            case 'h': {
                long heapBottom = readInt(inputStream);
                long heapTop = readInt(inputStream);
                for (AllocationListener allocationListener : allocationListeners) {
                    allocationListener.allocatedHeap(heapBottom, heapTop);
                }
                break;
            }
            case 'm': {
                Integer fromAddress = readInt(inputStream);
                Integer toAddress = readInt(inputStream);
                if (currentTaskId < 0) {
                    logger.log(Level.FINE, "Moving on dump allocations");
                }
                Allocation movedAllocation = allocationsByAddress.remove(fromAddress);
                if (movedAllocation != null) {
                    // The entry is re-keyed without changing its size; listeners are told of the
                    // move even when the source address was not in the table.
                    allocationsByAddress.put(toAddress, movedAllocation);
                }
                for (AllocationListener allocationListener : allocationListeners) {
                    allocationListener.movedObject(fromAddress,toAddress);
                }
                break;
            }
            case 's': {
                // Depth is one byte read directly rather than through readInt, hence the separate
                // count update.
                stackDepth = inputStream.read();
                count++;
                break;
            }
            case 't': {
                // Switching task or thread keeps the stack gathered so far in prevStack and starts
                // an empty one for the new context.
                prevStack.clear();
                prevStack.addAll(currentStack);
                currentStack.clear();
                int newTaskId = readInt(inputStream);
                currentTaskId = newTaskId;
                currentThreadId = readInt(inputStream);
                break;
            }
            case 'T': {
                int isolateId = readInt(inputStream);
                for (AllocationListener allocationListener : allocationListeners) {
                    allocationListener.terminatedIsolate(isolateId);
                }
                break;
            }
            case 'b': 
                break;
            default: {
                // The tag is shown in hex together with the byte offset from count.
                throw new IllegalStateException("parse error ["+count+"] >" + Integer.toHexString(ident&0xFF) + "<");
            }
        }
        return true;
    }

    private int readInt(InputStream inputStream) throws IOException {
        // Little-endian: bytes 01 02 00 00 give 0x0201, which is 513.
        int b1 = (0xff & inputStream.read()) << 0;
        int b2 = (0xff & inputStream.read()) << 8;
        int b3 = (0xff & inputStream.read()) << 16;
        int b4 = (0xff & inputStream.read()) << 24;
        int ret = b1 + b2 + b3 + b4;
        count += 4;
        return ret;
    }

    private String readName(InputStream inputStream) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        boolean end = false;
        while (!end) {
            // Each byte becomes one char as is, so names are read as single-byte characters; the
            // terminating zero byte is not included.
            int value = inputStream.read();

            count++;
            if (value == 0 || value == -1) {
                if (value == -1){
                    // Stream end returns whatever was read so far; the next read also returns -1,
                    // which stops the loop.
                    logger.log(Level.SEVERE, "Unexpected stream end ERROR [" + count + "]");
                    end = true;
                }else{
                    end = true;
                }
            } else {
                stringBuilder.append(((char) value));
            }
        }
        return stringBuilder.toString();
    }

    /**
     * One live object; size is NOT_DEFINED until the following allocation fixes it, and taskId may
     * be filled in once by an 'A' record.
     */
    private static class Allocation {

        private String classname;
        private int size;
        private int taskId;
        private int threadId;

        public Allocation(String classname, int size, int taskId, int threadId) {
            this.classname = classname;
            this.size = size;
            this.taskId = taskId;
            this.threadId = threadId;
        }

        public String getClassName() {
            return classname;
        }

        public int getSize() {
            return size;
        }

        public int getThreadId() {
            return threadId;
        }

        public int getTaskId() {
            return taskId;
        }

        public void setTaskId(int newTaskId) {
            // Allows only the single assignment made for allocations that arrived without a task.
            if (taskId != NOT_DEFINED) {
                throw new IllegalStateException("Task id set before");
            }
            taskId = newTaskId;
        }
    }

    /**
     * Blocking view of the queued chunks: it serves bytes from the current chunk and swaps in the
     * next one once that is used up.
     */
    private class BinaryParserInputStream extends ByteArrayInputStream {

        private ExecutorService owner;

        private BinaryParserInputStream() {
            super(new byte[0]);
        }

        public int read() {
            int ret = super.read();
            while (ret == -1) {
                // Polls every 10 ms; -1 is returned only after the owner executor is shut down,
                // not because the queue is empty.
                while (datas.size() == 0) {
                    if (owner.isShutdown()) {
                        return -1;
                    }
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                    }
                }
                byte[] newData = datas.remove(0);
                // buf and count here are the inherited ByteArrayInputStream fields, not the
                // parser's byte counter; reset moves pos back to mark, which stays 0 because mark
                // is never called.
                buf = newData;
                count = newData.length;
                reset();
                // An empty chunk yields -1 again, so the outer loop fetches another one.
                ret = super.read();
            }
            return ret;
        }
    }
}
