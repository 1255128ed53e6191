/*
 * Declares a profiler whose records are read one at a time or in batches from integer-numbered
 * streams, alongside registration of listeners that receive profile data as it arrives.
 */
package com.sun.jme.toolkit.device.profiler.api;

public interface Profiler {
    public ProfileDataRecord getNextRecord(int streamId);
    public ProfileDataRecord[] getNextRecords(int streamId);
    public boolean isEndOfStream(int streamId);
    public void closeStream(int streamId);
    public void addProfileDataListener (ProfileDataListener listener);
    public void removeProfileDataListener (ProfileDataListener listener);
    public void freeSnapshotData();
    public boolean isProfileDataAvailable();
    public boolean hasListeners();
    public void removeAllProfileDataListeners();
}
