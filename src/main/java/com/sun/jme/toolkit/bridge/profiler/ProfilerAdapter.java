package com.sun.jme.toolkit.bridge.profiler;

import com.sun.jme.remoting.CommException;
import com.sun.jme.services.profiler.ProfilerObserver;
import com.sun.jme.services.profiler.ProfilerRecord;
import com.sun.jme.services.profiler.ProfilerRecordBuffer;
import com.sun.jme.services.profiler.ProfilerRecordStream;
import com.sun.jme.services.profiler.ProfilerService;
import com.sun.jme.toolkit.device.profiler.api.ProfileDataListener;
import com.sun.jme.toolkit.device.profiler.api.ProfileDataRecord;
import com.sun.jme.toolkit.netmon.NetmonAttachListener;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Bridges the ME profiler service to the Profiler API. Each remote record stream is kept under an
 * int ID that callers use in getNextRecord(s) and closeStream.
 */
public class ProfilerAdapter implements ProfilerAdapterMBean {
	/** Use Log4j for the server. */
	private static final Logger LOGGER = Logger.getLogger(
			ProfilerAdapter.class );	
	
	private final ProfilerService profilerJmeService;
	
	private Map<Integer,ProfilerStreamAdapter> streamAdapters;
	private Map<ProfileDataListener,ProfilerListenerAdapter> listenerAdapters;

	/**
	 * Pre-incremented when a stream arrives, so the first ID is 1. IDs are not reused after a
	 * stream is closed.
	 */
	private int idCounter=0;
	
	/**
	 * Read when a stream adapter first creates its buffer. It also sets the end-of-stream test,
	 * since a batch shorter than this marks the end.
	 */
	private int bufferSize;
	
	/**
	 * sets buffer size for probe record buffers
	 * @param bufferSize
	 */
	public void setBufferSize(int bufferSize) { this.bufferSize = bufferSize; }	

	/**
	 * creates new ProfilerAdapter
	 * @param profilerJmeService
	 */
	private final java.util.List<NetmonAttachListener> netmonListeners =
			new java.util.concurrent.CopyOnWriteArrayList<NetmonAttachListener>();

	public ProfilerAdapter(ProfilerService profilerJmeService) {
		this.profilerJmeService=profilerJmeService;
		this.streamAdapters=new HashMap<Integer,ProfilerStreamAdapter>();
		this.listenerAdapters=new HashMap<ProfileDataListener,ProfilerListenerAdapter>();
	}	
	
	/**
	 * @inheritDoc 
	 */
	public final void addProfileDataListener(ProfileDataListener listener) {
		ProfilerListenerAdapter adapter = new ProfilerListenerAdapter(listener);
		try {
			profilerJmeService.addProfilerObserver(adapter);
			// Recorded only after registration succeeds. A failed add leaves no entry, so a later
			// remove does nothing.
			listenerAdapters.put(listener,adapter);
		} catch (CommException e) {
			LOGGER.error("Could not register profiler observer: "+e);
		}
	}	
	
	/**
	 * @inheritDoc 
	 */
	public final void removeProfileDataListener(ProfileDataListener listener) {
		ProfilerListenerAdapter adapter = listenerAdapters.get(listener);
		if (adapter!=null) {
			try {
				profilerJmeService.removeProfilerObserver(adapter);
			} catch (CommException e) {
				LOGGER.error("Could not unregister profiler observer: "+e);
			}
		}
		// Dropped even if remote unregistration failed, so stop() will not retry it.
		listenerAdapters.remove(listener);
	}
	
	
	/**
	 * @inheritDoc 
	 */
	public ProfileDataRecord getNextRecord(int streamId) {
		ProfilerStreamAdapter adapter = streamAdapters.get(streamId);
		
		if (adapter==null) {
			LOGGER.warn("Profiler data listener asked for record from not existing stream.");
			// Unknown or already closed IDs give null, the same value as end of stream.
			return null;
		}
		
		return adapter.getNextRecord();
	}	
	
	/**
	 * @inheritDoc 
	 */
	public ProfileDataRecord[] getNextRecords(int streamId) {
		ProfilerStreamAdapter adapter = streamAdapters.get(streamId);
		
		if (adapter==null) {
			LOGGER.warn("Profiler data listener asked for records from not existing stream.");
			return null;
		}
		
		return adapter.getNextRecords();
	}	

	/**
	 * @inheritDoc 
	 */
	public void closeStream(int streamId) {
		ProfilerStreamAdapter adapter = streamAdapters.get(streamId);
		
		if (adapter==null) {
			LOGGER.warn("Profiler data listener asked to close not existing stream.");
			return;
		}
		
		adapter.close();
		// Removed even if the remote close failed, because close() only logs errors.
		streamAdapters.remove(streamId);
	}
	
	/**
	 * @inheritDoc 
	 */
	public boolean isEndOfStream(int streamId) {
		ProfilerStreamAdapter adapter = streamAdapters.get(streamId);
		return adapter == null || adapter.endOfStream;
	}

	/**
	 * Closes every stream whose data nobody has read.
	 */
	public void freeSnapshotData() {
		for (Integer streamId : streamAdapters.keySet().toArray(new Integer[]{})) {
			closeStream(streamId);
		}
	}

	public boolean isProfileDataAvailable() {
		return !streamAdapters.isEmpty();
	}

	/**
	 * The network monitors attach through the profiler's channel; the device's profiler service
	 * has none to attach, so none is ever attached and the listeners wait for nothing.
	 */
	public boolean hasAttachedNetMonitors() {
		return false;
	}

	public void addNetMonitorAttachListener(NetmonAttachListener listener) {
		netmonListeners.add(listener);
	}

	public void removeNetMonitorAttachListener(NetmonAttachListener listener) {
		netmonListeners.remove(listener);
	}

	public boolean hasListeners() {
		return !listenerAdapters.isEmpty();
	}

	public void removeAllProfileDataListeners() {
		for (ProfileDataListener listener : listenerAdapters.keySet().toArray(new ProfileDataListener[]{})) {
			removeProfileDataListener(listener);
		}
	}

	public void stop() {
		//make sure all streams are closed
		Integer[] streamIds = streamAdapters.keySet().toArray(new Integer[]{});
		// Iterates over a copy of the keys because closeStream removes entries. Iterating the live
		// key set would throw ConcurrentModificationException.
		for (Integer streamId : streamIds) {
			closeStream(streamId);			
		}
		
		//remove all listeners	
		ProfileDataListener[] listeners=listenerAdapters.keySet().toArray(new ProfileDataListener[]{});
		for (ProfileDataListener listener : listeners) {
			removeProfileDataListener(listener);
		}
	}

	/**
	 * Recieves notification about new stream with profile data from probe and  
	 * notifies the registered listener about new incoming data.
	 */
	public class ProfilerListenerAdapter implements ProfilerObserver {
		
		/* profile data listener */
		private ProfileDataListener listener;
		
		/**
		 * creates new ProfilerListenerAdapter 
		 * @param listener
		 */
		public ProfilerListenerAdapter(ProfileDataListener listener) {
			this.listener=listener;
		}
		
		/**
		 * @inheritDoc 
		 */
		public void processProfileData(int index,
				ProfilerRecordStream stream) throws CommException {
			int streamId=++idCounter;			
			ProfilerStreamAdapter adapter = new ProfilerStreamAdapter(stream);
			// Stored before the listener is told, so the listener can read the new ID as soon as
			// it is called.
			streamAdapters.put(streamId,adapter);
			listener.processProfileData(index, null, streamId);
		}
	}		
	
	/**
	 * Stream/Buffer wrapper. One per stream. Should be referenced by its ID.
	 */
	public class ProfilerStreamAdapter {
		private ProfilerRecordStream stream;
		private ProfilerRecordBuffer buffer;
		
		//if true, then returned null record means that end of stream was reached
		private boolean endOfStream;
		
		/**
		 * creates new ProfilerStreamAdapter
		 * @param stream
		 */
		public ProfilerStreamAdapter(ProfilerRecordStream stream) {
			this.stream=stream;
			this.endOfStream=false;
		}
		
		/**
		 * returns next probe record, read directly from the stream.
		 * @return ProfileDataRecord
		 */
		public ProfileDataRecord getNextRecord() {
			
			// Once the end is flagged, the remote stream is never queried again.
			if (endOfStream)
				return null;
			
			try {
				ProfilerRecord record = stream.getNextRecord();
				if (record == null)
					endOfStream = true;
				return translate(record);
			} catch (CommException e) {
				LOGGER.error("Cannot retrieve profiler record: "+e);
				//if failed to retrieve next record it probably means
				//that either stream was closed already or stream no longer 
				//exists, so mark it as End of service and return null
				endOfStream=true;
				return null;
			}
		}
		
		/**
		 * returns next probe records, read from the stream into the buffer
		 * (up to bufferSize records at a time).
		 * @return ProfileDataRecord[]
		 */
		public ProfileDataRecord[] getNextRecords() {
			
			if (endOfStream)
				return null;
			
			// Created lazily and reused across calls, so a change to bufferSize after the first
			// call does not resize it.
			if (buffer==null)
				buffer=new ProfilerRecordBuffer(bufferSize);
			else
				buffer.clear();
			
			try {
				stream.getNextRecords(buffer);
			} catch (CommException e) {
				LOGGER.error("Cannot retrieve profiler records: "+e);
				//if failed to retrieve next record it probably means
				//that either stream was closed already or stream no longer 
				//exists, so mark it as End of service and return null
				endOfStream=true;
				return null;
			}
			
			int recordCount=buffer.getRecordCount();
			// A short batch, including an empty one, ends the stream. With bufferSize 100, a batch
			// of 37 is returned and the next call gives null. If the last batch is exactly 100,
			// the next call returns an empty array and the call after that returns null.
			if (recordCount<bufferSize)
				//that means that we got last records and end of stream has been reached.
				endOfStream=true;
			
			ProfileDataRecord records[] = new ProfileDataRecord[recordCount];
			for (int i=0;i<recordCount;i++) {
				records[i]=translate(buffer.getRecord(i));
			}
			
			return records;
		}		

		/**
		 * closes stream
		 */
		public void close() {
			try {
				stream.close();
			} catch (CommException e) {
				LOGGER.error("Could not close profiler stream: "+e);
			}
		}
		
		
		/** translates given ProfilerRecord to ProfileDataRecord */
		private ProfileDataRecord translate(ProfilerRecord record) {
			// The end of the stream has no record.
			if (record == null) {
				return null;
			}
			// Builds a new record for each call, copying each field by value.
			ProfileDataRecord profileRecord = new ProfileDataRecord();
			profileRecord.setBegin(record.getBegin());
			profileRecord.setCount(record.getCount());
			profileRecord.setCycles(record.getCycles());
			profileRecord.setCyclesIncludingKids(record.getCyclesIncludingKids());
			profileRecord.setDepth(record.getDepth());
			profileRecord.setEnd(record.getEnd());
			profileRecord.setId(record.getId());
			profileRecord.setInterruptCount(record.getInterruptCount());
			profileRecord.setInterruptTime(record.getInterruptTime());
			profileRecord.setMethod(record.getMethod());
			profileRecord.setParentId(record.getParentId());
			profileRecord.setPercent(record.getPercent());
			profileRecord.setPercentIncludingKids(record.getPercentIncludingKids());
			profileRecord.setTime(record.getTime());
			profileRecord.setTimeIncludingKids(record.getTimeIncludingKids());
			
			return profileRecord;
		}
	}	
}
