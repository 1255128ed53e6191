package com.sun.jme.services.profiler;

import com.sun.jme.remoting.CommException;

/**
 * The profiler of a device: sends its data to the observers added.
 */
public interface ProfilerService {
    void addProfilerObserver(ProfilerObserver observer) throws CommException;

    void removeProfilerObserver(ProfilerObserver observer) throws CommException;
}
