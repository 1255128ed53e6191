/*
 * Checks LogFile against a file in a temporary folder: appended messages are counted as lines per
 * level, read back as text for a level, and cleared. The helper text reads back all that a level
 * lets through, and the expectations count each line of a multi-line message separately.
 */
package com.oracle.jme.toolkit.logging.core;

import static org.junit.Assert.assertEquals;

import com.oracle.jme.toolkit.logging.core.device.DeviceLogLevel;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The device log's file: its lines counted and read back whole or filtered by level.
 */
public class LogFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Asks from offset 0 for the level's character count plus one per line, passing lines − 1 as
     * the third argument; with no lines it returns "" rather than pass −1.
     */
    private static String text(LogFile log, LogLevel level) throws Exception {
        LogCounters counters = log.getLogCounters(level);
        int lines = counters.getNumberOfLines();
        return lines == 0 ? "" : log.getText(0, counters.getNumberOfCharacters() + lines, lines - 1, level).toString();
    }

    @Test
    public void linesAreCountedAndReadBackByLevel() throws Exception {
        LogFile log = new LogFile(new File(folder.getRoot(), "device.log"), true, "\n", folder.newFolder("temp"),
                DeviceLogLevel.values());
        log.append("started", DeviceLogLevel.INFO);
        log.append("disk full\n  at Disk.write", DeviceLogLevel.ERROR);
        log.append("details", DeviceLogLevel.DEBUG);

        // The ERROR message holds a line break, so three appends make four lines at TRACE, the
        // level that shows them all.
        assertEquals(4, log.getLogCounters(DeviceLogLevel.TRACE).getNumberOfLines());
        assertEquals("started\ndisk full\n  at Disk.write\ndetails", text(log, DeviceLogLevel.TRACE));
        // ERROR shows only its own message, both of its lines.
        assertEquals("disk full\n  at Disk.write", text(log, DeviceLogLevel.ERROR));
        // None of the appended levels passes FATAL, so it reads back empty.
        assertEquals("", text(log, DeviceLogLevel.FATAL));
        log.clear();
        assertEquals(0, log.getLogCounters(DeviceLogLevel.TRACE).getNumberOfLines());
        log.close();
    }

    @Test
    public void anEmptyLineAndALineEndingInCrLfAreReadBackLikeOthers() throws Exception {
        LogFile log = new LogFile(new File(folder.getRoot(), "device.log"), true, "\n", folder.newFolder("temp"),
                DeviceLogLevel.values());
        log.append("", DeviceLogLevel.INFO);
        // An empty message still counts as one line.
        assertEquals(1, log.getLogCounters(DeviceLogLevel.TRACE).getNumberOfLines());
        assertEquals("", text(log, DeviceLogLevel.TRACE));
        log.append("ready\r\n", DeviceLogLevel.INFO);
        log.append("ready\n", DeviceLogLevel.INFO);
        // Five lines: the empty one, then two for each "ready" message, whose trailing line end,
        // whether CRLF or LF, starts another line.
        assertEquals(5, log.getLogCounters(DeviceLogLevel.TRACE).getNumberOfLines());
        log.close();
    }
}
