package com.sun.jme.services.profiler;

import com.sun.jme.remoting.CommException;
import com.sun.jme.remoting.DataRecv;
import com.sun.jme.remoting.DataSend;
import com.sun.jme.remoting.InOutSerializableArgument;

/**
 * A <code>ProfilerRecordBuffer</code> contains multiple
 * <code>ProfilerRecord</code>s.
 *
 */
public class ProfilerRecordBuffer implements InOutSerializableArgument {
    
    private static final int DEFAULT_BUFF_SIZE = 1024;
    
    private ProfilerRecordSource source;
    
    private int buffSize;
    
    /**
     * The array is null until the first recvObjectOut. It is sized from buffSize at that moment
     * and is not reallocated later. getRecord checks only count, which is 0 before any receive, so
     * it returns null rather than touching the null array.
     */
    ProfilerRecord[] records;
    private int count;
    
    /**
     * Create a <code>ProfilerRecordBuffer</code> of default capacity (1024)
     * items.
     */
    public ProfilerRecordBuffer() {
        buffSize = DEFAULT_BUFF_SIZE;
        source = null;
        clear();
    }
    
    /**
     * Create a <code>ProfilerRecordBuffer</code> of the given capacity.
     *
     * @param buffSize the capacity of the <code>ProfilerRecordBuffer</code>
     */
    public ProfilerRecordBuffer(
	int buffSize)
    {
        // The capacity is not checked. With 0, recvObjectOut reads nothing. A negative value fails
        // when the array is allocated.
        this.buffSize = buffSize;
        source = null;
        clear();
    }
    
    /**
     * Clears this <code>ProfilerRecordBuffer</code>, contained
     * <code>ProfilerRecord</code>s are not cleared (only a pointer reset).
     */
    public void clear() {
        // Only the count is reset. The array and its records stay, and the next receive overwrites
        // them from index 0. Without clear, a second receive appends after the records already
        // held.
        count = 0;
    }
    
    /**
     * Assign the <code>ProfilerRecordSource</code> from which this buffer
     * will retrieve records.
     *
     * @param source the <code>ProfilerRecordSource</code> from which this
     * buffer will retrieve records.
     */
    public void assignSource(
	ProfilerRecordSource source)
    {
        this.source = source;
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
    public void sendObjectIn(DataSend dataSend) throws CommException {
        // Only the remaining capacity travels to the callee. The records travel back in sendObjectOut.
        dataSend.sendInt(buffSize - count);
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
    public void recvObjectIn(DataRecv dataRecv) throws CommException {
        buffSize = dataRecv.recvInt();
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
    public void sendObjectOut(DataSend dataSend) throws CommException {
        // Without a source the list is empty: only its end marker is sent.
        if (source == null) {
            dataSend.sendInt(0);
            return;
        }
        int cnt = 0;
        ProfilerRecord rec;
        
        while (cnt < buffSize && (rec = source.getNextRecord()) != null) {
            // Each record is preceded by 1, and 0 ends the list. When buffSize records have been
            // sent, the method returns without the 0, because the receiver stops at buffSize
            // without reading a marker. For example, with buffSize 2 and three records available,
            // it sends 1,rec,1,rec, and the third record stays in the source.
            dataSend.sendInt(1);
            rec.sendObject(dataSend);
            cnt++;
            if (cnt == buffSize) {
                return;
            }
        }
        if (cnt < buffSize) {
            dataSend.sendInt(0);
        }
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
    public void recvObjectOut(DataRecv dataRecv) throws CommException {
        if (records == null) {
            records = new ProfilerRecord[buffSize];
        }
        // The loop stops at capacity without reading a marker, which matches a sender that omits
        // the 0 when full.
        while (count < buffSize) {
            if (dataRecv.recvInt() == 1) {
                ProfilerRecord rec = new ProfilerRecord();
                rec.recvObject(dataRecv);
                records[count] = rec;
                count++;
            }
	    else {
                break;
            }
        }
    }
    
    /**
     * Return the number of <code>ProfilerRecord</code>s in this buffer.
     *
     * @return the number of <code>ProfilerRecord</code>s in this buffer
     */
    public int getRecordCount() {
        return count;
    }
    
    /**
     * Return the indexed <code>ProfilerRecords</code> from this buffer.
     *
     * @param index the index of the desired <code>ProfilerRecord</code>
     *
     * @return the indexed <code>ProfilerRecords</code> from this buffer
     */
    public ProfilerRecord getRecord(
	int index)
    {
        // An index at or past count returns null instead of throwing.
        if (index < count) {
            return records[index];
        }
        return null;
    }
}
