package com.sun.jme.services.profiler;

import com.sun.jme.remoting.CommException;

/**
 * A <code>ProfilerRecordStream</code> is an object that provides access
 * to profiler samples.
 *
 */
public interface ProfilerRecordStream {
    
    /**
     * Returns the next <code>ProfilerRecord</code> in the
     * <code>ProfilerRecordStream</code>, or null if there are no more records.
     *
     * @return the next <code>ProfilerRecord</code> in the
     * <code>ProfilerRecordStream</code>, or null if there are no more records
     * 
     * @throws CommException if an error occurs getting the next record
     */
    public ProfilerRecord getNextRecord() throws CommException;
    
    /**
     * Receives the next set of <code>ProfilerRecords</code> from this
     * <code>ProfilerRecordStream</code>.
     *
     * @param buffer a buffer to receive the records
     * 
     * @throws CommException if an error occurs receiving profiler records
     */
    public void getNextRecords(ProfilerRecordBuffer buffer) throws CommException;
    
    /**
     * Closes this <code>ProfilerRecordStream</code>.
     *
     * @throws CommException if an error occurs while closing the stream
     */
    public void close() throws CommException;
}
