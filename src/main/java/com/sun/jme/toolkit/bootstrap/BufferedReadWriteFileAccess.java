/*
 * Provides append-only writes and random-position reads over one file through fixed-size buffers.
 * Writes collect in writeBuffer and reach the end of the file only when it is full or on close;
 * flushedLength plus the buffered count is the readable length. Reads go through a window,
 * readBuffer, which starts at readBufferOffset and holds actualReadBufferLength valid bytes.
 * Moving the window rebuilds it in backupReadBuffer from kept bytes, the file and unflushed write
 * bytes, then swaps the two arrays.
 */
package com.sun.jme.toolkit.bootstrap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BufferedReadWriteFileAccess 
{
	private byte[] writeBuffer;
	private int writeBufferPosition;

	private long readBufferOffset; 
	private int actualReadBufferLength;
	private byte[] readBuffer;
	private byte[] backupReadBuffer;

	private RandomAccessFile file;
	private long flushedLength;

	public BufferedReadWriteFileAccess(File file,int bufferSize) throws IOException 
	{
		// "rws" mode makes every write update content and metadata on the storage device
		// synchronously.
		this.file = new RandomAccessFile(file,"rws");
		
		flushedLength = this.file.length();
		
		writeBuffer = new byte[bufferSize];
		writeBufferPosition = 0;
		
		readBuffer = new byte[bufferSize];
		backupReadBuffer = new byte[bufferSize];
		
		readBufferOffset = 0;
		actualReadBufferLength = 0;
				
	}
	
	
	/**
	 * Appends at the actual end of the file, then adds the count to flushedLength.
	 */
	private void flushWriteBuffer() throws IOException 
	{
		long filePos = file.length();
		file.seek(filePos);
		file.write(writeBuffer,0,writeBufferPosition);
		flushedLength += writeBufferPosition;
		
		writeBufferPosition = 0;	
}
	

	public void write(byte[] bytes) throws IOException 
	{
		write(bytes,0,bytes.length);
	}
	
	

	/**
	 * Flushes only when the buffer is already full before a copy, so a call can leave it full.
	 * Example with size 4 and 10 bytes from empty: copy 4, flush, copy 4, flush, then 2 stay
	 * buffered.
	 */
	public void write(byte bytes[],int off,int len) throws IOException 
	{
		int written = 0;
		while (written < len) {
			if (writeBufferPosition == writeBuffer.length) {
				flushWriteBuffer();
			}
			int available = writeBuffer.length - writeBufferPosition;
			int canWrite = Math.min(len - written,available);

			System.arraycopy(bytes,off+written,writeBuffer,writeBufferPosition,canWrite);

			writeBufferPosition += canWrite;
			written += canWrite;
		}
	}
	


	/**
	 * Truncates the file and drops both buffered writes and the read window.
	 */
	public void clear() throws IOException 
	{
		file.setLength(0);
		flushedLength = 0;
		writeBufferPosition = 0;
		readBufferOffset = 0;
		actualReadBufferLength = 0;
	}
	
	
	public void close() throws IOException 
	{
		// The file is closed even if the final flush fails.
		try {
			flushWriteBuffer();
		} finally {
			file.close();
		}
	}	
	
	
	
	public long getAvailableDataLength() throws IOException 
	{
		return flushedLength + writeBufferPosition;
	}
	

	
	public long getReadBufferOffset() 
	{
		return readBufferOffset;
	}
	
	
	
	public void moveReadBufferTo(long offset) throws IOException 
	{
		long length = getAvailableDataLength();
		// The offset must lie within the data, except 0, which is accepted even when there is no
		// data.
		if (offset < 0||(offset > length - 1 && offset != 0)) {
			throw new IOException("Moving: Invalid file position");
		}
		// maxOffset becomes the last absolute position the new window covers. Example: size 8, 20
		// bytes and offset 4 give 11.
		long maxOffset = offset + readBuffer.length;
		if (length < maxOffset) {
			maxOffset = length;
		}
		maxOffset--;
		if (readBufferOffset == offset 
			&& 
			readBufferOffset + actualReadBufferLength - 1 == maxOffset) 
		{
			  // Read buffer is already at offset.
			return;
		}
		
		// Example moving forward: a window at 0 holding 8 bytes, moved to 4, keeps bytes 4..7 at
		// the front, so filling continues at index 4 up to position 11.
		boolean toTheBack = copyBytesToKeep(offset);
		int writePosition = actualReadBufferLength;
		long endPosition = maxOffset;

		// Moving backward, the kept bytes sit at the end of the new window, so filling starts at
		// index 0 and stops just before them. Example: a window at 10 holding 8 bytes, moved to 6,
		// keeps 4 bytes at indexes 4..7 and fills positions 6..9.
		if (!toTheBack) 
		{
			writePosition = actualReadBufferLength - writePosition;
			endPosition -= actualReadBufferLength;
		}
		  // Write bytes from the file buffer:
		int writtenBytes = fillFromFile(writePosition,endPosition);
		writePosition += writtenBytes;

		// Whatever the file could not supply lies beyond flushedLength and is taken from
		// writeBuffer at that distance.
		long readBufferPosition = readBufferOffset+writePosition;
		int canWrite = (int) (endPosition-readBufferPosition+1);
		if (canWrite>0) 
		{

			int writeBufferIndex = (int) (readBufferPosition - flushedLength);

			  // Copy the not yet flushed bytes from the write buffer:
			System.arraycopy(writeBuffer,writeBufferIndex,backupReadBuffer,
				writePosition,canWrite);
		}

		actualReadBufferLength += canWrite;
		byte[] tmp = readBuffer;
		readBuffer = backupReadBuffer;
		backupReadBuffer = tmp; //Swap backup and read buffer.
	}
	
	
	/**
	 * Reads only the part of the requested range already in the file, into backupReadBuffer at
	 * offset, and counts it as valid.
	 */
	private int fillFromFile(int offset,long endPosition) throws IOException 
	{
		int result = 0;
		long filePosition = readBufferOffset + offset;
		if (filePosition < flushedLength) {

			long canWrite = endPosition;

			if (canWrite > flushedLength - 1) {
				canWrite = flushedLength - 1;
			}
			result = (int) (canWrite - filePosition + 1);
			file.seek(filePosition);
			file.read(backupReadBuffer,offset,result);
			
			actualReadBufferLength += result;
		}
		return result;
	}
	

	/**
	 * Copies the bytes shared by the old and new windows into backupReadBuffer and returns true
	 * for a forward or in-place move. Forward moves keep the tail of the valid bytes at the front.
	 * Backward moves keep the head, shifted up by the distance. With no overlap, nothing stays
	 * valid.
	 */
	private boolean copyBytesToKeep(long newOffset) 
	{
		long positionOffset = newOffset - readBufferOffset;
		if (positionOffset == 0) {
			System.arraycopy(readBuffer,0,backupReadBuffer,0,
								actualReadBufferLength);
			return true;
		}

		readBufferOffset = newOffset;

		boolean forward = positionOffset >= 0;
		long bytesToMove = Math.abs(positionOffset);

		long bytesToKeep = readBuffer.length;
		if (forward) {
			bytesToKeep = actualReadBufferLength;
		}
		bytesToKeep -= bytesToMove;

		if (bytesToKeep <= 0) {
			actualReadBufferLength = 0;
			return forward;
		} else if (bytesToKeep > actualReadBufferLength) {
			bytesToKeep = actualReadBufferLength;
		}
		actualReadBufferLength = (int) bytesToKeep;

		int sourcePos = 0;
		int destPos = (int) bytesToMove;
		if (forward) {
			sourcePos = destPos;
			destPos = 0;
		}
		System.arraycopy(readBuffer,sourcePos,backupReadBuffer,destPos,
			actualReadBufferLength);

		return forward;
	}

	
	public void adjustByOffset(long offset) throws IOException 
	{
		if (readBufferOffset <= offset 
			&& 
			offset < readBufferOffset + actualReadBufferLength) 
		{
			  // In Cache
			return;
		}

		if (offset<0||offset>=getAvailableDataLength()) {
			throw new IOException("Adjusting: Invalid file position");
		}
		// Centres the window on offset, then slides it back so it stays full near the end of the
		// data. Example: size 8, 20 bytes and offset 18 first give 14..19, then shift to 12..19.
		long minIndex = Math.max(0,offset-readBuffer.length/2);
		long maxIndex = Math.min(minIndex+readBuffer.length-1,
			getAvailableDataLength()-1);
		minIndex = Math.max(0,maxIndex-readBuffer.length+1);

		moveReadBufferTo(minIndex);
	}
	
	
	public void alignByDataLength(int dataLength) throws IOException 
	{
		// Rounds the window start down to a multiple of dataLength; for example, 13 with 4 becomes
		// 12.
		long offset = (readBufferOffset/dataLength)*dataLength;
		if (offset != readBufferOffset) {
			moveReadBufferTo(offset);
		}
	}
	
	
	public byte readByte(long position) throws IOException 
	{
		adjustByOffset(position);
		return readBuffer[(int)(position - readBufferOffset)];
	}
	
	
	public char readChar(long position) throws IOException 
	{
		adjustByOffset(position);
		// Both ends are adjusted so the two bytes lie in one window; the low byte is stored first.
		adjustByOffset(position+1);
		int baseIndex = (int)(position - readBufferOffset);
		return (char)(((readBuffer[baseIndex+1]&0xFF) << 8) + 
					((readBuffer[baseIndex] & 0xFF) << 0));
	}
	
	
	public int readInt(long position) throws IOException 
	{
		adjustByOffset(position);
		// Bytes are combined most significant first.
		adjustByOffset(position+3);
		int baseIndex = (int)(position - readBufferOffset);
		return  ((readBuffer[baseIndex] & 0xFF) << 24) +
				((readBuffer[baseIndex+1] & 0xFF) << 16) +
				((readBuffer[baseIndex+2] & 0xFF) << 8) + 
				((readBuffer[baseIndex+3] & 0xFF) << 0);
	}


	public long readLong(long position) throws IOException 
	{
		// The low half is masked so its sign bit does not spill into the high half.
		return (((long) readInt(position)) << 32) 
			+ (readInt(position+4) & 0xFFFFFFFFL);
	}
}
