package com.sun.jme.services.profiler;

import com.sun.jme.remoting.CommException;
import com.sun.jme.remoting.DataRecv;
import com.sun.jme.remoting.DataSend;
import com.sun.jme.remoting.SerializableObject;

/**
 * A <code>ProfilerRecord</code> contains discrete profiler data for a
 * single profiled method of a single profiling data sample.
 *
 */
public class ProfilerRecord implements SerializableObject {
    
    /**
     * The fields are written and read in the order they are declared here. sendObject, recvObject
     * and toString all repeat that order, so adding, removing or reordering a field means changing
     * all three together.
     */
    private int id;
    private int parentId;
    private int depth;
    /**
     * No null check is made on the method name. It goes to sendString and into toString unchanged,
     * and toString prints a null name as "null".
     */
    private String method;
    private int count;
    private int cycles;
    /**
     * Times are longs but cycle counts are ints. Changing a field's type changes how many bytes it
     * takes on the wire, and the peer's recvObject must change with it.
     */
    private long time;
    private int percent;
    private int cyclesIncludingKids;
    private long timeIncludingKids;
    private int percentIncludingKids;
    private long begin;
    private long end;
    /**
     * interruptTime is an int, unlike the other times. Its send and receive calls use sendInt and
     * recvInt to match.
     */
    private int interruptTime;
    private int interruptCount;
    
    /**
     * Create an empty <code>ProfilerRecord</code>.
     */
    public ProfilerRecord() {
    }
    
    /**
     * Return the record id.
     *
     * @return the record id
     */
    public int getId() {
        return id;
    }
    
    /**
     * Return the parent id.
     *
     * @return the parent id
     */
    public int getParentId() {
        return parentId;
    }
    
    /**
     * Return the time at which the profiler for this method has been triggered
     * on.
     *
     * @return the time at which the profiler for this method has been triggered
     * on
     */
    public long getBegin() {
        return begin;
    }
    
    /**
     * Return the number of times that the profiled method(s) have been called.
     *
     * @return the number of times that the profiled method(s) have been called
     */
    public int getCount() {
        return count;
    }
    
    /**
     * Return the number of CPU cycles consumed by the profiled method(s).
     * This does not include the cycles used by any child methods.
     *
     * @return the number of CPU cycles consumed by the profiled method(s)
     */
    public int getCycles() {
        return cycles;
    }
    
    /**
     * Return the number of CPU cycles consumed by the profiled method(s),
     * including any child methods.
     *
     * @return the number of CPU cycles consumed by the profiled method(s),
     * including any child methods
     */
    public int getCyclesIncludingKids() {
        return cyclesIncludingKids;
    }
    
    /**
     * Return the nested depth of the profiled method(s).
     *
     * @return the nested depth of the profiled method(s)
     */
    public int getDepth() {
        return depth;
    }
    
    /**
     * Return the time at which the profiler for this method has been triggered
     * off.
     *
     * @return the time at which the profiler for this method has been triggered
     * off
     */
    public long getEnd() {
        return end;
    }
    
    /**
     * Return the number of times that threads entering or exiting the profiled
     * method(s) have been interrupted.
     *
     * @return the number of times that threads entering or exiting the profiled
     * method(s) have been interrupted
     */
    public int getInterruptCount() {
        return interruptCount;
    }
    
    /**
     * Return the time spent trying to interrupt threads entering or exiting the
     * profiled method(s).
     *
     * @return the time spent trying to interrupt threads entering or exiting
     * the profiled method(s)
     */
    public int getInterruptTime() {
        return interruptTime;
    }
    
    /**
     * Return the name(s) of the method.
     *
     * @return the name(s) of the method
     */
    public String getMethod() {
        return method;
    }
    
    /**
     * Return the percentage of total bandwidth used by the profiled method(s).
     *
     * @return the percentage of total bandwidth used by the profiled method(s)
     */
    public int getPercent() {
        return percent;
    }
    
    /**
     * Return the percentage of total cycles consumed by the profiled method(s)
     * relative to other methods profiled (including children).
     *
     * @return the percentage of total cycles consumed by the profiled method(s)
     * relative to other methods profiled (including children)
     */
    public int getPercentIncludingKids() {
        return percentIncludingKids;
    }
    
    /**
     * Return the time spent within the profiled method(s).
     *
     * @return the time spent within the profiled method(s)
     */
    public long getTime() {
        return time;
    }
    
    /**
     * Return the time spent within the profiled method(s), including child
     * method calls.
     *
     * @return the time spent within the profiled method(s), including child
     * method calls
     */
    public long getTimeIncludingKids() {
        return timeIncludingKids;
    }
    
    /**
     * Set the record id.
     *
     * @param id the record id
     */
    public void setId(int id) {
        this.id = id;
    }
    
    /**
     * Set the parent id.
     *
     * @param parentId the parent id
     */
    public void setParentId(int parentId) {
        this.parentId = parentId;
    }
    
    /**
     * Set the time at which the profiler for this method has been triggered on.
     *
     * @param begin the time at which the profiler for this method has been
     * triggered on
     */
    public void setBegin(long begin) {
        this.begin = begin;
    }
    
    /**
     * Set the number of times that the profiled method(s) have been called.
     *
     * @param count the number of times that the profiled method(s) have been
     * called
     */
    public void setCount(int count) {
        this.count = count;
    }
    
    /**
     * Set the number of CPU cycles consumed by the profiled method(s).
     * This does not include the cycles used by any child methods.
     *
     * @param cycles the number of CPU cycles consumed by the profiled method(s)
     */
    public void setCycles(int cycles) {
        this.cycles = cycles;
    }
    
    /**
     * Set the number of CPU cycles consumed by the profiled method(s),
     * including any child methods.
     *
     * @param cyclesIncludingKids the number of CPU cycles consumed by the
     * profiled method(s), including any child methods
     */
    public void setCyclesIncludingKids(int cyclesIncludingKids) {
        this.cyclesIncludingKids = cyclesIncludingKids;
    }
    
    /**
     * Set the nested depth of the profiled method(s).
     *
     * @param depth the nested depth of the profiled method(s)
     */
    public void setDepth(int depth) {
        this.depth = depth;
    }
    
    /**
     * Set the time at which the profiler for this method has been triggered off.
     *
     * @param end the time at which the profiler for this method has been
     * triggered off
     */
    public void setEnd(long end) {
        this.end = end;
    }
    
    /**
     * Set the number of times that threads entering or exiting the profiled
     * method(s) have been interrupted.
     *
     * @param interruptCount the number of times that threads entering or
     * exiting the profiled method(s) have been interrupted
     */
    public void setInterruptCount(int interruptCount) {
        this.interruptCount = interruptCount;
    }
    
    /**
     * Set the time spent trying to interrupt threads entering or exiting the
     * profiled method(s).
     *
     * @param interruptTime the time spent trying to interrupt threads entering
     * or exiting the profiled method(s)
     */
    public void setInterruptTime(int interruptTime) {
        this.interruptTime = interruptTime;
    }
    
    /**
     * Set the name(s) of the method.
     *
     * @param method the name(s) of the method
     */
    public void setMethod(String method) {
        this.method = method;
    }
    
    /**
     * Set the percentage of total bandwidth used by the profiled method(s).
     *
     * @param percent the percentage of total bandwidth used by the profiled
     * method(s).
     */
    public void setPercent(int percent) {
        this.percent = percent;
    }
    
    /**
     * Set the percentage of total cycles consumed by the profiled method(s)
     * relative to other methods profiled (including children).
     *
     * @param percentIncludingKids the percentage of total cycles consumed by
     * the profiled method(s) relative to other methods profiled (including
     * children)
     */
    public void setPercentIncludingKids(int percentIncludingKids) {
        this.percentIncludingKids = percentIncludingKids;
    }
    
    /**
     * Set the time spent within the profiled method(s).
     *
     * @param time the time spent within the profiled method(s)
     */
    public void setTime(long time) {
        this.time = time;
    }
    
    /**
     * Set the time spent within the profiled method(s), including child method
     * calls.
     *
     * @param timeIncludingKids the time spent within the profiled method(s),
     * including child method calls
     */
    public void setTimeIncludingKids(long timeIncludingKids) {
        this.timeIncludingKids = timeIncludingKids;
    }
    
    /**
     * Send this object via the given <code>DataSend</code> object,
     * serializing it in the process. 
     *
     * @param dataSend the <code>DataSend</code> object used to send
     * this object
     * 
     * @throws CommException if an error occurs sending this object
     */
    public void sendObject(
	DataSend dataSend)
	    throws CommException
    {
        // The wire layout is ints, except for method as a string and time, timeIncludingKids,
        // begin and end as longs. recvObject reads exactly this sequence. Any mismatch shifts
        // every following value, and the remaining bytes of the command or response are then
        // misread.
        dataSend.sendInt(id);
        dataSend.sendInt(parentId);
        dataSend.sendInt(depth);
        // method is sent fourth, between depth and count. Moving it changes where the peer expects
        // the string.
        dataSend.sendString(method);
        dataSend.sendInt(count);
        dataSend.sendInt(cycles);
        dataSend.sendLong(time);
        dataSend.sendInt(percent);
        dataSend.sendInt(cyclesIncludingKids);
        dataSend.sendLong(timeIncludingKids);
        dataSend.sendInt(percentIncludingKids);
        dataSend.sendLong(begin);
        dataSend.sendLong(end);
        dataSend.sendInt(interruptTime);
        dataSend.sendInt(interruptCount);
    }
    
    /**
     * Receive (deserialize) this object using the given
     * <code>DataRecv</code> object.
     *
     * @param dataRecv the <code>DataRecv</code> object used to receive
     * this object
     * 
     * @throws CommException if an error occurs receiving this object
     */
    public void recvObject(
	DataRecv dataRecv)
	    throws CommException
    {
        // Every field is overwritten in the same order sendObject writes them. A record reused for
        // a second receive keeps nothing from the first.
        id = dataRecv.recvInt();
        parentId = dataRecv.recvInt();
        depth = dataRecv.recvInt();
        method = dataRecv.recvString();
        count = dataRecv.recvInt();
        cycles = dataRecv.recvInt();
        time = dataRecv.recvLong();
        percent = dataRecv.recvInt();
        cyclesIncludingKids = dataRecv.recvInt();
        timeIncludingKids = dataRecv.recvLong();
        percentIncludingKids = dataRecv.recvInt();
        begin = dataRecv.recvLong();
        // begin and end are read as longs, following timeIncludingKids and percentIncludingKids,
        // as in sendObject.
        end = dataRecv.recvLong();
        interruptTime = dataRecv.recvInt();
        interruptCount = dataRecv.recvInt();
    }
    
    /**
     * Return a string representation of this object.
     *
     * @return a string representation of this object
     */
    public final String toString() {
        // The result is one tab-separated line of 15 columns in declaration order. Code that
        // splits this text by column depends on that order.
        return ("" + id +		    "\t" +
                      parentId +	    "\t" +
                      depth +		    "\t" +
                      method +		    "\t" +
                      count +		    "\t" +
                      cycles +		    "\t" +
                      time +		    "\t" +
                      percent +		    "\t" +
                      cyclesIncludingKids + "\t" +
                      timeIncludingKids +   "\t" +
                      percentIncludingKids +"\t" +
                      begin +		    "\t" +
                      end +		    "\t" +
                      interruptTime +	    "\t" +
                      interruptCount);
    }
}
