/*
 * Keeps per-line statistics for one filtered view of a log. Each appended line adds a fixed
 * 20-byte record (position in the log file, character offset in the view, length, level) to a
 * statistics file and updates the line and character counters. Lines are read back by index, and
 * character offsets are mapped to lines by binary search, first inside the currently loaded read
 * buffer and then across blocks of 4096 records. View offsets count one view line separator after
 * each line, so every comparison adds the line index times the separator length.
 */
package com.oracle.jme.toolkit.logging.core;

import com.sun.jme.toolkit.bootstrap.BufferedReadWriteFileAccess;

import java.io.File;
import java.io.IOException;

/**
 * Class responsible for storing and retrieving log information on
 * as-needed basis.
 * 
 */
public class LogStatistics {
	/**
	 * Lets one binary search compare a view character offset against either a single line record
	 * or a whole block of records.
	 */
	interface OffsetComparable {
		int compareTo(int o, int slen, int availableLines) throws IOException;
		int linesBeforeInOwner(int nestedLine) throws IOException;		
	}
	
	interface IndexedOffsetComparableProvider {
		OffsetComparable get(int inOwnerOffset) throws IOException;
	}
	
	/**
	 * One statistics record; SIZE bytes on disk, laid out as linePos at 0, charOffset at 8, length
	 * at 12 and level at 16.
	 */
	public static class LineInfo implements OffsetComparable {
		private long linePos;
		private int charOffset;
		private int length;
		private int level;

		static final int SIZE = 20;
		
		LineInfo(long linePos, int charOffset, int length, int level) {
			this.linePos = linePos;
			this.charOffset = charOffset;
			this.length = length;
			this.level = level;
		}

		/**
		 * Reads the record starting at byte pos, using the same offsets that toByteArray writes.
		 */
		LineInfo(BufferedReadWriteFileAccess statfile, long pos) throws IOException {
			linePos = statfile.readLong(pos);
			charOffset = statfile.readInt(pos+8);
			length = statfile.readInt(pos+12);
			level = statfile.readInt(pos + 16);
		}
		
		public int getCharOffset() {
			return charOffset;
		}

		public int getLength() {
			return length;
		}

		public long getLinePos() {
			return linePos;
		}

		public int getLevel() {
			return level;
		}
		
		/**
		 * The line's view start is charOffset plus one separator per earlier line, and its span
		 * also covers its own separator. Example: slen 1, two earlier lines, charOffset 10, length
		 * 5 gives a span of 12 to 17, so offset 11 returns -1, 17 returns 0 and 18 returns 1.
		 */
		public int compareTo(int charOffset, int slen, int availableLinesCount) {
			if(charOffset<this.charOffset+(availableLinesCount*slen)) {
				return -1;
			} else if(this.charOffset + (this.length+slen) + (availableLinesCount*slen) - 1 < charOffset) {
				return 1;
			} else {
				return 0;
			}
		}

		/**
		 * Within one block, a record's index is the number of lines before it.
		 */
		public int linesBeforeInOwner(int nestedLine) {
			return nestedLine;
		}
		
		/**
		 * Writes values most significant byte first.
		 */
		byte [] toByteArray() {
			byte[] result = new byte[SIZE];
			writeLong(result, 0, linePos);
			int offset=8;
			writeInt(result, offset, charOffset);
			offset+=4;
			writeInt(result, offset, length);
			offset+=4;
			writeInt(result, offset, level);
			return result;
		}
		
		private void writeInt(byte[] dst, int pos, int val) {
			for (int i=0; i<4; i++) {
				dst[i+pos] = (byte) ((val >>> ((3 - i) * 8)) & 0xff);
			}
		}

		private void writeLong(byte[] dst, int pos, long val) {
			writeInt(dst, pos, (int) (val >>> 32));
			writeInt(dst, pos+4, (int) val);
		}			

	}
	
	private LogCounters logCounters;
	private String viewLineSeparator;
	private BufferedReadWriteFileAccess statFile;

	private static final int MAX_LINES_IN_BUFFER = 4096;
		
	private File statFileDescr;

	private LineInfoBuffer lineInfoBuffer;
	
	public LogStatistics(String viewLineSeparator, File statFilePrefix, String suffix, String layer) throws IOException {
		// The file is named from the suffix, the layer and ".ls" inside the given directory, so
		// each level of one log gets its own file.
		statFileDescr = new File(statFilePrefix,suffix+"."+layer+".ls");
		statFile = new BufferedReadWriteFileAccess(statFileDescr, MAX_LINES_IN_BUFFER*LineInfo.SIZE);
		this.viewLineSeparator=viewLineSeparator;
		logCounters = new LogCounters(0,0);		
		lineInfoBuffer = new LineInfoBuffer();
	}
	
	public void lineAppended(long linePos, String sb, int level) throws IOException {
		// The new record's charOffset is the character total before this line; after "ab" and
		// "cde" the third line gets offset 5. Separators are not counted here.
		statFile.write(new LineInfo(linePos, logCounters.getNumberOfCharacters(), sb.length(), level).toByteArray());
		logCounters = new LogCounters(logCounters.getNumberOfLines() + 1, logCounters.getNumberOfCharacters() + sb.length());
	}
	
	public LineInfo getLineInfo(int linenum) throws IOException {
		return lineInfoBuffer.getLineInfo(linenum);
	}

	void close() throws IOException {
		statFile.close();
		// Falls back to deleteOnExit when the file cannot be deleted right away.
		if (!statFileDescr.delete()) {
			statFileDescr.deleteOnExit();
		}
	}

	LogCounters getLogCounters() {
		return logCounters;
	}

	/**
	 * Tries the block already loaded first, and only on a miss searches the blocks and then the
	 * block found.
	 */
	int getLineNumber(int offset) throws IOException {
		int result = lineInfoBuffer.getLineNumberInBuffer(offset);
		if (result >= 0) return result;
		long mark = statFile.getReadBufferOffset();
		long pos = lineInfoBuffer.seekBuffer(offset);
		// No block spans the offset, so the offset lies outside every line.
		if (pos < 0) return -1;
		result = lineInfoBuffer.getLineNumberInBuffer(offset);
		// Passes the read buffer offset saved before the search back to moveReadBufferTo.
		statFile.moveReadBufferTo(mark);
		if (result>=0) {
			statFile.adjustByOffset(result*LineInfo.SIZE);		
			statFile.adjustByOffset((result+1)*LineInfo.SIZE-1);
		}
		return result;
	}

	void clear() throws IOException {
		logCounters = new LogCounters(0, 0);
		statFile.clear();
	}

	String getViewLineSeparator() {
		return viewLineSeparator;
	}
	
	private class LineInfoBuffer implements OffsetComparable, IndexedOffsetComparableProvider {
		/**
		 * Addresses blocks by index: loading block i moves the read buffer to byte i*4096*20 and
		 * returns this same object, which then compares against that block.
		 */
		private IndexedOffsetComparableProvider buffersProvider = new IndexedOffsetComparableProvider() {
			public OffsetComparable get(int index) throws IOException {
				statFile.moveReadBufferTo((long) index*MAX_LINES_IN_BUFFER*LineInfo.SIZE);
				return LineInfoBuffer.this;
			}
		};

		/**
		 * A block matches when the offset is not before its first record and not after its last
		 * record.
		 */
		public int compareTo(int charOffset, int slen, int availablePrevLinesCount) throws IOException {
			if(get(0).compareTo(charOffset, slen, availablePrevLinesCount)<0) {
				return -1;
			} else if(get(length()-1).compareTo(charOffset, slen, availablePrevLinesCount+length()-1)>0) {
				return 1;
			} else {
				return 0;
			}
		}                           
		
		public LineInfo getLineInfo(int linenum) throws IOException {
			// Returns null for line numbers at or past the current line count.
			if(linenum>=logCounters.getNumberOfLines()) return null;
			return new LineInfo(statFile, (linenum)*LineInfo.SIZE);
		}
		
		public int seekBuffer(int charOffset) throws IOException {
			long totalSize = statFile.getAvailableDataLength();
			// Rounds up to whole blocks, so 81940 bytes gives 2 blocks of 81920; an empty file
			// gives 0 blocks and the search returns -1.
			int buffs = (int)(totalSize / (MAX_LINES_IN_BUFFER*LineInfo.SIZE));
			if(buffs*(MAX_LINES_IN_BUFFER*LineInfo.SIZE)<totalSize)
				buffs++;
			int index = findOffsetIndex(0, buffs-1, charOffset, buffersProvider, 0);
			return index;
		}

		private int getLineNumberInBuffer(int offset) throws IOException {
			statFile.alignByDataLength(LineInfo.SIZE);
			int len = length();
			if(len==0) return -1;
			int availableLinesCount = lineInfoBuffer.linesBeforeBuffer();
			int index = findOffsetIndex(0, len-1, offset, this, availableLinesCount);
			if(index<0) return -1;
			// Turns the index within the block into a line number for the whole view.
			return index+availableLinesCount;
		}

		public int linesBeforeInOwner(int nestedLine) throws IOException {
			return MAX_LINES_IN_BUFFER * nestedLine;
		}

		public int linesBeforeBuffer() throws IOException {
			return (int) (statFile.getReadBufferOffset()/LineInfo.SIZE);
		}

		public OffsetComparable get(int nestedLine) throws IOException {
			if(nestedLine<length())
				return new LineInfo(statFile, statFile.getReadBufferOffset()+(nestedLine*LineInfo.SIZE));
			throw new IOException("Invalid buffer position");
		}

		public int length() throws IOException {
			// Counts the records from the read buffer offset to the end of the data, capped at one
			// block.
			return (int) Math.min(MAX_LINES_IN_BUFFER, (statFile.getAvailableDataLength() - statFile.getReadBufferOffset())/LineInfo.SIZE);
		}
		
		// binary search over the provider's entries by character offset
		int findOffsetIndex(int fromIndex, int toIndex, int key, IndexedOffsetComparableProvider list, int availablePrevLinesCount) throws IOException {
			int slen = viewLineSeparator.length();
		    while(fromIndex <= toIndex) {
		        int loc = (fromIndex+toIndex)/2;
		        OffsetComparable o = list.get(loc);
		        // linesBeforeInOwner converts the probed index into the number of earlier lines,
		        // so separators are counted correctly for records and for blocks alike.
		        int cmp = o.compareTo(key, slen, availablePrevLinesCount + o.linesBeforeInOwner(loc));
		        if(cmp < 0) {
		            // Moves the bound to the probe, or past it once the bound already sits there,
		            // so the range keeps shrinking and the loop ends.
		            toIndex = toIndex==loc?loc-1:loc;
		        } else if(cmp > 0) {
		            fromIndex = fromIndex==loc?loc+1:loc;
		        } else  {
		        	return loc;
		        }
		    }
		    return -1;
		}
	}
}
