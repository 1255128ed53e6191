/*
 * Feeds two SystemOutputLoggers, one for standard and one for error output, through local sockets
 * into one shared LogFile, and checks each line's level. The loggers connect to the server sockets
 * opened here, so the accepts come after they are built. Writing, then closing the sockets, gives
 * the loggers their input and ends it.
 */
package com.oracle.jme.toolkit.logging.core.system;

import static org.junit.Assert.assertEquals;

import com.oracle.jme.toolkit.logging.core.LogFile;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The system console: each output port of the VM is read into the console's log at its level.
 */
public class SystemOutputLoggerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void standardAndErrorOutputReachTheLogAtTheirLevels() throws Exception {
        LogFile log = new LogFile(new File(folder.getRoot(), "system.output"), true, "\n", folder.newFolder("temp"),
                SystemLogLevel.values());
        // Port 0 lets the system pick a free port, read back with getLocalPort.
        ServerSocket stdout = new ServerSocket(0);
        ServerSocket stderr = new ServerSocket(0);
        SystemOutputLogger standard = new SystemOutputLogger(log, stdout.getLocalPort(), SystemLogLevel.STANDARD);
        SystemOutputLogger error = new SystemOutputLogger(log, stderr.getLocalPort(), SystemLogLevel.ERROR);
        Socket out = stdout.accept();
        Socket err = stderr.accept();
        out.getOutputStream().write("Started Hello\nInput: x\n".getBytes());
        err.getOutputStream().write("Out of memory\n".getBytes());
        out.close();
        err.close();
        // Lines arrive asynchronously, so this polls at most 100 times every 50 ms, about 5
        // seconds, until all three are counted.
        for (int i = 0; i < 100 && log.getLogCounters(SystemLogLevel.ALL).getNumberOfLines() < 3; i++) {
            Thread.sleep(50);
        }
        // ALL sums both ports: two standard lines and one error line.
        assertEquals(3, log.getLogCounters(SystemLogLevel.ALL).getNumberOfLines());
        assertEquals(2, log.getLogCounters(SystemLogLevel.STANDARD).getNumberOfLines());
        assertEquals(1, log.getLogCounters(SystemLogLevel.ERROR).getNumberOfLines());
        // 13 is the length of "Out of memory", the only ERROR line, at index 0.
        assertEquals("Out of memory", log.getText(0, 13, 0, SystemLogLevel.ERROR).toString());
        standard.stop();
        error.stop();
        log.close();
    }
}
