package com.sun.jme.services.profiler;

import com.sun.jme.remoting.CommException;

/**
 * A <code>ProfilerObserver</code> is an object that is "observing" or receiving
 * ProfilerService data samples from a ProfilerService. A
 * <code>ProfilerService</code> may support the concept of "remote proxies"
 * or "remote observers" whereby a <code>ProfilerObserver</code> can
 * be installed in a <code>ProfilerService</code> across an address space. These
 * <code>ProfilerObserver</code>s are then notified of arriving data sets from
 * the <code>ProfilerService</code>.
 *
 */
public interface ProfilerObserver {
    
    /**
     * Send a new profile data sample.
     *
     * This method is invoked when a new data sample is received.
     */
    public void processProfileData(int dataReportId, ProfilerRecordStream dataRecordStream) throws CommException;
}
