package com.sun.jme.toolkit.device.memorymonitor.api;

import java.util.List;

/**
 * Told by the BinaryParser what the memory monitor data says: allocations, frees, moves, garbage
 * collections, the heap and the isolates.
 */
public interface AllocationListener {
    void currentIsolateChanged(int isolateId);

    void isolateDumpEnded(int isolateId);

    void terminatedIsolate(int isolateId);

    /**
     * @param stack the frames of the allocating thread, innermost last
     */
    void allocatedObject(int address, String className, int size, int taskId, int threadId, List<String> stack);

    void freedObject(int address, String className, int size, int taskId, int threadId);

    void movedObject(int fromAddress, int toAddress);

    void finishedGarbageCollector(long gcBottom, long gcTop, int freed);

    void allocatedHeap(long heapBottom, long heapTop);
}
