package com.oracle.jme.toolkit.logging.core;

import com.sun.jme.toolkit.bootstrap.BufferedReadWriteFileAccess;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * LogFile controller class. 
 *
 */
public class LogFile {
	public static final String DEFAULT_VIEW_LINE_SEPARATOR = "\n";
	public static final String DEFAULT_TEMP_LOGS_DIR = "temp";
	
	/**
	 * Guards the log file and all statistics files. Initialize, clear, append, close, getText and
	 * saveTo take the write lock, since reading lines updates shared state; the other queries take
	 * the read lock.
	 */
	private ReadWriteLock rwLock = new ReentrantReadWriteLock();
	
	private File logFilePointer;
	private String lineSeparator;
	private static final int MAX_BUFFER_SIZE = 65536;
	
	private BufferedReadWriteFileAccess logFile;
	
	private Map<Integer, LogStatistics> filterStatistics;	
	private LogStatistics fullStatistics; 
	
	private List<LogListener> logListeners;	
	
	/**
	 * Constructor.
	 * 
	 * @param logFilePointer log file descriptor. Should point to the log file or
	 *            it's copy.
	 * @param useView whether to use a ".view" copy in the temp directory
	 * @param viewLineSeparator line separator to use in the view.
	 * @param tempDir directory to store statistics files
	 * @param levels list of filterable levels of the log. Sorted from
	 *            greatest level to lowest.
	 * 
	 * @throws IOException if unable to create file access for logfile or
	 *             statistics files.
	 */
	public LogFile(File logFilePointer, boolean useView, String viewLineSeparator, File tempDir, LogLevel [] levels) throws IOException {
		initialize(logFilePointer, useView, viewLineSeparator, tempDir, levels);
	}

	protected void initialize(File logFilePointer, boolean useView, String viewLineSeparator, File tempDir, LogLevel[] levels) throws IOException {
		rwLock.writeLock().lock();
		try {
			if (useView) {
				// The view copy keeps the source name with ".view" appended. The statistics files
				// below still use the original name.
				this.logFilePointer = new File(tempDir,logFilePointer.getName()+".view");
			} else {
				this.logFilePointer = logFilePointer;
			}
			logFile = new BufferedReadWriteFileAccess(this.logFilePointer, MAX_BUFFER_SIZE);
			lineSeparator = System.getProperty("line.separator");
			// Sorts descending by getLevel, e.g. 30, 20, 10, so levels[0] is the greatest level.
			// This reorders the caller's array.
			Arrays.sort(levels, new Comparator<LogLevel>() {
				public int compare(LogLevel l1, LogLevel l2) {
					return l2.getLevel() - l1.getLevel();
				}
			});
			
			filterStatistics = new HashMap<Integer, LogStatistics>();
			for (int i = 0; i < levels.length; i++) {
				LogLevel level = levels[i];
				LogStatistics ls = new LogStatistics(viewLineSeparator, tempDir, logFilePointer.getName(), level.name());
				filterStatistics.put(level.getLevel(), ls);
			}
			// Statistics of the greatest level serve as the unfiltered log and as the fallback for
			// levels without their own. An empty levels array throws here.
			fullStatistics = filterStatistics.get(levels[0].getLevel());
			// The write lock is already held, so clear is told not to take it again.
			clear(false);
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Returns log file descriptor.
	 * @return log file descriptor.
	 */
	public File getLogFilePointer() {
		return logFilePointer;
	}
	
	/**
	 * Erases content of the current log.
	 * 
	 * @throws IOException fails to clear.
	 */
	public void clear() throws IOException {
		clear(true);
	}

	private void clear(boolean wrapLock) throws IOException {
		if (wrapLock) {
			rwLock.writeLock().lock();
		}
		try {
			for (LogStatistics ls : filterStatistics.values()) {
				ls.clear();
			}
			logFile.clear();
		} finally {
			if (wrapLock) {
				rwLock.writeLock().unlock();
			}
		}
	}
	
	/**
	 * Writes content of the current log to stream using specified log level as filter.
	 * 
	 * @param out file output stream to write to.
	 * @param level log level to filter.
	 *  
	 * @throws IOException fails to write.
	 */
	public void saveTo(FileOutputStream out, LogLevel level) throws IOException {
		rwLock.writeLock().lock();
		PrintStream printStream = null;
		try {
			LogStatistics ls = getStatistics(level);
			int linesCount = ls.getLogCounters().getNumberOfLines();
			printStream = new PrintStream(new BufferedOutputStream(out), false, "UTF-8");
			// Lines are joined by println with no separator after the last one. The stream is
			// flushed but not closed here, so out stays open.
			for (int i = 0; i < linesCount; i++) {
				printStream.print(readLine(ls.getLineInfo(i).getLinePos()));
				if (i != linesCount - 1) {
					printStream.println();					
				}
			}
		} finally {
			try {
				if (printStream != null) {
					printStream.flush();
				}
			} finally {
				rwLock.writeLock().unlock();
			}
		}
	}
	
	private String readLine(long linePos) throws IOException {
		// Offsets are in bytes and each character takes two, so available is the offset of the
		// last character. Example: 10 bytes hold five characters, and the last one starts at 8.
		long available = logFile.getAvailableDataLength()-2;
		if (linePos > available) {
			// Past the end, one empty line is returned.
			return "";
		} else {
			StringBuffer strBuff = new StringBuffer();
			while (linePos <= available) {
				char c = logFile.readChar(linePos);
				linePos += 2l;
				if ('\n' == c || '\r' == c) {
					// A CR followed by LF, or an LF followed by CR, is consumed as one break. Two
					// equal characters are two breaks.
					if (linePos < available) {
						char c1 = logFile.readChar(linePos);
						if (('\n' == c1 || '\r' == c1) && c != c1) {
							linePos += 2l;
						}
					}
					break;
				}
				strBuff.append(c);
			}
			return strBuff.toString();
		}
	}

	/**
	 * Close the log file (e.g. to prepare before closing the app) and related objects.
	 * 
	 * @throws IOException if unable to close.
	 */
	public void close() throws IOException {
		rwLock.writeLock().lock();
		try {
			logFile.close();
			for (LogStatistics statistics : filterStatistics.values()) {
				statistics.close();
			}
		} finally {
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Levels without their own statistics fall back to the unfiltered statistics.
	 */
	private LogStatistics getStatistics(LogLevel level) {
		LogStatistics ls = filterStatistics.get(level.getLevel());
		if (ls == null) {
			ls = fullStatistics;
		}
		return ls;
	}
	
	/**
	 * Returns LineInfo object for specified line number.
	 * 
	 * @param lineNumber line number to get info for.
	 * @param level log level to filter.
	 * @return LineInfo object for specified line number.
	 *
	 * @throws IOException if unable to retrieve line info object.
	 */
	public LogStatistics.LineInfo getLineInfo(int lineNumber, LogLevel level) throws IOException {
		rwLock.readLock().lock();
		try {
			LogStatistics ls = getStatistics(level);
			return ls.getLineInfo(lineNumber);
		} finally {
			rwLock.readLock().unlock();
		}
	}
	
	/**
	 * Returns line number for specified character offset.
	 * 
	 * @param charOffset offset in characters in current view
	 * @param level log level to filter.
	 * @return line number for specified character offset or -1 if not in scope.
	 * 
	 * @throws IOException if unable to retrieve line number.
	 */
	public int getLineNumber(int charOffset, LogLevel level) throws IOException {
		rwLock.readLock().lock();
		try {
			return getStatistics(level).getLineNumber(charOffset);
		} finally {
			rwLock.readLock().unlock();
		}
	}
	
	/**
	 * Returns text for specified character offset and length.
	 * 
	 * @param charOffset offset to start from.
	 * @param length maximum length of requested text. 
	 * @param nextlinenum next line to query lineInfo to test end of text.
	 * @param level log level to filter.
	 * @return text for specified character offset.
	 * 
	 * @throws IOException if unable to retrieve line number.
	 */
	public StringBuffer getText(int charOffset, int length, int nextlinenum, LogLevel level) throws IOException {
		rwLock.writeLock().lock();
		StringBuffer sb = new StringBuffer(Math.max(0, length));
		LogStatistics ls = getStatistics(level);
		try {
			int linenum = ls.getLineNumber(charOffset);
			while (linenum >= 0 && linenum <= nextlinenum && sb.length() < length) {
				LogStatistics.LineInfo lineInfo = ls.getLineInfo(linenum);
				String s = readLine(lineInfo.getLinePos());
				// A view position adds one view separator per earlier line to the stored character
				// offset. Example: with separator "\n", line 3 with charOffset 40 starts at view
				// offset 43.
				int charpos = linenum * getViewLineSeparator(level).length() + lineInfo.getCharOffset();
				// Only the first line read can start before charOffset, and its leading part is
				// cut off.
				if (charpos < charOffset) {
					int i = charOffset-charpos;
					if (i < s.length()) {
						s = s.substring(i);
					} else {
						s = "";
					}
				}
				sb.append(s);
				// No separator follows line nextlinenum. The result is then cut to at most length
				// characters.
				if (linenum!=nextlinenum) {
					sb.append(getViewLineSeparator(level));
				}
				linenum++;
			}
			if (sb.length() > length) {
				sb.setLength(length);
			}
		} finally {
			rwLock.writeLock().unlock();
		}
		return sb;
	}

	/**
	 * Appends logLine to this log and all registered stat files.
	 * 
	 * @param logLine data to be appended to the log.
	 * @param level level of the appended data.
	 * 
	 * @throws IOException fails to append.
	 */
	public void append(String logLine, LogLevel level) throws IOException {
		rwLock.writeLock().lock();
		try {
			// A null or empty line starts a new line if the log has any lines. It records an empty
			// line at the start of the last separator, clamped to 0.
			if (logLine == null || logLine.length() == 0) {
				startFromNewLine();
				fireLineAppended(Math.max(0, logFile.getAvailableDataLength() - lineSeparator.length()*2),"",level);
				return;
			}
			// While lineStarted is false, the first piece written ends the previous line if the
			// log is not empty, so each append starts on a new line.
			boolean lineStarted = false;
			// Break characters come back as tokens so that empty lines can be told apart from
			// CR/LF pairs.
			StringTokenizer st = new StringTokenizer(logLine, "\n\r", true);
			String str = null;
			boolean previousEndLine = true;
			while (st.hasMoreTokens() || str != null) {
				if (str != null) {
					logLine = str;
					str = null;
				} else {
					logLine = st.nextToken();
				}
				boolean isEOL = "\n".equals(logLine) || "\r".equals(logLine);
				if (isEOL) {
					if (previousEndLine) {
						// A break at the start, or two breaks in a row, means an empty line before
						// this one.
						fireLineAppended(logFile.getAvailableDataLength(),"",level);
					}
					previousEndLine = true;
					appendString(lineSeparator, lineStarted);
					lineStarted = true;
					if (st.hasMoreTokens()) {
						// The next token is read ahead. If it is not a line break it is kept in
						// str and handled on the next turn.
						str = st.nextToken();
						isEOL = "\n".equals(str) || "\r".equals(str);
						// a CR/LF pair counts as one line break
						if (isEOL && !str.equals(logLine)) {
							str = null;
							if (!st.hasMoreTokens()) {
								fireLineAppended(logFile.getAvailableDataLength()-lineSeparator.length()*2,"",level);
							}
						}
						continue;
					} else {
						// A trailing break records an empty line starting at the separator just
						// written, which is its length times two bytes back.
						fireLineAppended(logFile.getAvailableDataLength()-lineSeparator.length()*2,"",level);
					}
				} else {
					appendString(logLine, lineStarted);
					lineStarted = true;
					previousEndLine = false;
					// The recorded position is where this text starts, two bytes per character
					// back from the end. Example: 120 bytes after writing "abc" gives 114.
					fireLineAppended(logFile.getAvailableDataLength() - logLine.length()*2,logLine,level);
				}
			}
		} finally {
			rwLock.writeLock().unlock();
		}
	}
	
	private void startFromNewLine() throws IOException {
		if (fullStatistics.getLogCounters().getNumberOfLines()!=0) {
			appendString(lineSeparator, true);
		}
	}

	private void appendString(String s, boolean lineStarted) throws IOException {
		if (!lineStarted) {
			startFromNewLine();
		}
		int length = s.length();
		// Each character is stored as two bytes, low byte first. Example: 'A' (0x41) becomes 0x41,
		// 0x00.
		byte bytes[] = new byte[2*length];
		for (int i = 0; i < length; i++) {
			char c = s.charAt(i);
			bytes[2*i] = (byte) ((c >>> 0) & 0xff);
			bytes[2*i+1] = (byte) ((c >>> 8) & 0xff);
		}
		logFile.write(bytes);
	}
	
	private void fireLineAppended(long length, String logLine, LogLevel level) throws IOException {
		boolean fullStatsTouched = false;
		// The line goes to the statistics of the level and of each sublevel in turn. Levels
		// without their own statistics share the unfiltered one, which still gets the line only
		// once. The stored level is always the original one.
		for (LogLevel currentLevel = level; currentLevel != null; currentLevel = currentLevel.subLevel()) {
			LogStatistics ls = getStatistics(currentLevel);
			boolean callLineAppended = true;
			if (ls == fullStatistics) {
				if (!fullStatsTouched) {
					fullStatsTouched = true;
				} else {
					callLineAppended = false;
				}
			}
			if (callLineAppended) {
				ls.lineAppended(length, logLine, level.getLevel());
			}
		}
		
		if (logListeners != null) {
			// Counters are gathered after every statistics object is updated. Because LogCounters
			// are replaced and never changed, the event keeps this snapshot.
			final Map<Integer, LogCounters> levelLogCounters = new HashMap<Integer, LogCounters>();
			final LogCounters defaultLogCounters = fullStatistics.getLogCounters();
			for (Map.Entry<Integer, LogStatistics> entry : filterStatistics.entrySet()) {
				levelLogCounters.put(entry.getKey(), entry.getValue().getLogCounters());
			}
			LogAppendEvent laEvent = new LogAppendEvent(this, new LogCountersAccessor() {
				public LogCounters getLogCounters(LogLevel logLevel) {
					LogCounters result = levelLogCounters.get(logLevel.getLevel());
					return result == null?defaultLogCounters:result;
				}
			}, logLine, level);

			// Listeners run on a copy of the list while the write lock is held, so a listener may
			// add or remove listeners during notification.
			for (LogListener ll : new ArrayList<LogListener>(logListeners)) {
				ll.lineAppended(laEvent);
			}
		}
	}

	/**
	 * Register logListener so it would receive events about new appended lines.
	 * 
	 * @param logListener Listener to add.
	 */
	public void addLogListener(LogListener logListener) {
		if (logListeners == null) {
			logListeners = new ArrayList<LogListener>();
		}
		logListeners.add(logListener);
	}

	/**
	 * Delist logListener.
	 * 
	 * @param logListener Listener to remove. 
	 */
	public void removeLogListener(LogListener logListener) {
		if (logListeners != null) {
			logListeners.remove(logListener);
		}
	}

	/**
	 * Returns LogCounters for specified log level.
	 * 
	 * @param level log level to filter.
	 * @return LogCounters for given log level.
	 */
	public LogCounters getLogCounters(LogLevel level) {
		rwLock.readLock().lock();
		try {
			LogStatistics ls = getStatistics(level);
			return ls.getLogCounters();
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Returns view line separator for specified log level.
	 * 
	 * @param level log level to filter.
	 * @return view line separator for specified log level.
	 */
	public String getViewLineSeparator(LogLevel level) {
		LogStatistics ls = getStatistics(level);
		return ls.getViewLineSeparator();
	}
}
