/*
 * Runs a LoggingStreamCopier synchronously on a byte stream with mixed line ends and no final
 * newline. It checks that the output is an exact copy of the input. It also checks that each line,
 * without its line end, reaches the logger at INFO through an appender that collects the rendered
 * messages.
 */
package com.sun.kvem.environment;

import static org.junit.Assert.assertEquals;

import com.sun.jme.toolkit.util.LoggingStreamCopier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class StreamCopierTest {
    @Test
    public void copiesAndLogsEveryLineIncludingALastOneWithoutLineEnd() {
        final List<String> lines = new ArrayList<String>();
        Logger logger = Logger.getLogger("copier-test");
        // The level is INFO, so the copier's INFO events get through to the appender.
        logger.setLevel(Level.INFO);
        logger.addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                lines.add(event.getRenderedMessage());
            }
            public void close() {
            }
            public boolean requiresLayout() {
                return false;
            }
        });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // run is called directly, not on a thread, so the copy and the logging are complete when
        // it returns.
        new LoggingStreamCopier(new ByteArrayInputStream("first\r\nsecond\nlast".getBytes()), out,
                false, logger, Level.INFO).run();
        assertEquals("first\r\nsecond\nlast", out.toString());
        // Both \r\n and \n end a line, and last is logged at the end of the stream even though no
        // line end follows it.
        assertEquals(java.util.Arrays.asList("first", "second", "last"), lines);
    }
}
