package com.sun.jme.toolkit.device.profiler.api;

/**
 * Recipients of profile data may implement this
 * interface to be notified when profile data
 * is available.
 *
 */
public interface ProfileDataListener {
    /**
     * This method is called with profile
     * data as it becomes available
     *
     * @param type The type of this data 
     * @param label The label associated with this data
     * @param data The data
     */
    void processProfileData(int type, String label, int data);

}
