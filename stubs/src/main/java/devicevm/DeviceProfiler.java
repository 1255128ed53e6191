/*
 * Builds one profiler record per report call, numbers reports in turn, and hands each registered
 * observer its own one-shot Stream of that record, dropping any observer whose delivery throws
 * CommException.
 */
package devicevm;

import com.sun.jme.remoting.CommException;
import com.sun.jme.services.profiler.ProfilerObserver;
import com.sun.jme.services.profiler.ProfilerRecord;
import com.sun.jme.services.profiler.ProfilerRecordBuffer;
import com.sun.jme.services.profiler.ProfilerRecordSource;
import com.sun.jme.services.profiler.ProfilerRecordStream;
import com.sun.jme.services.profiler.ProfilerService;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in (stubs/): the profiler of the device VM stand-in. When an application stops, each
 * observer gets a report with one record for it: its MIDlet class, when it ran and how long.
 */
public class DeviceProfiler implements ProfilerService {
    private final CopyOnWriteArrayList<ProfilerObserver> observers = new CopyOnWriteArrayList<ProfilerObserver>();
    private int reports;

    public void addProfilerObserver(ProfilerObserver observer) {
        observers.add(observer);
    }

    public void removeProfilerObserver(ProfilerObserver observer) {
        observers.remove(observer);
    }

    void report(String method, long begin, long end) {
        ProfilerRecord record = new ProfilerRecord();
        record.setId(1);
        record.setCount(1);
        record.setMethod(method);
        record.setBegin(begin);
        record.setEnd(end);
        record.setTime(end - begin);
        record.setTimeIncludingKids(end - begin);
        record.setPercent(100);
        record.setPercentIncludingKids(100);
        int id = ++reports;
        for (ProfilerObserver observer : observers) {
            try {
                observer.processProfileData(id, new Stream(record));
            } catch (CommException e) {
                observers.remove(observer);
            }
        }
    }

    /**
     * The records of one report, read once.
     */
    static class Stream implements ProfilerRecordStream, ProfilerRecordSource {
        private ProfilerRecord next;

        Stream(ProfilerRecord record) {
            next = record;
        }

        public synchronized ProfilerRecord getNextRecord() {
            ProfilerRecord record = next;
            next = null;
            return record;
        }

        public void getNextRecords(ProfilerRecordBuffer buffer) {
            buffer.assignSource(this);
        }

        public synchronized void close() {
            next = null;
        }
    }
}
