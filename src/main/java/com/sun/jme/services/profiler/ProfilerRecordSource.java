package com.sun.jme.services.profiler;

import com.sun.jme.remoting.CommException;

/**
 * Gives the records a ProfilerRecordBuffer is filled with.
 */
public interface ProfilerRecordSource {
    /**
     * @return the next record, or null when there are no more
     */
    ProfilerRecord getNextRecord() throws CommException;
}
