/*
 * Checks that OutputFrame's log appender hands rows to the table on the Swing event thread even
 * when the logging thread is another one. The table is found inside the scroll pane at the center
 * of the frame's BorderLayout, and a model listener records whether each change arrives on the
 * event thread. After logging from the test thread, an empty invokeAndWait lets the queued row be
 * added before exactly one change is expected, with the message in the third column.
 */
package com.sun.jme.toolkit.tray.items.ui;

import static org.junit.Assert.assertEquals;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * The output window's rows: what any thread logs is added to the table on the event thread.
 */
public class OutputFrameTest {
    @Test
    public void anEventLoggedOnAnotherThreadIsAddedOnTheEventThread() throws Exception {
        OutputFrame frame = new OutputFrame();
        // The center of the content pane's BorderLayout holds the scroll pane, whose viewport
        // shows the table.
        JScrollPane pane = (JScrollPane) ((BorderLayout) frame.getContentPane().getLayout())
                .getLayoutComponent(BorderLayout.CENTER);
        JTable table = (JTable) pane.getViewport().getView();
        final List<Boolean> onEventThread = new ArrayList<Boolean>();
        // Records, for each change to the model, whether it happened on the event dispatch thread.
        table.getModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                onEventThread.add(SwingUtilities.isEventDispatchThread());
            }
        });
        Logger logger = Logger.getLogger("output-test");
        logger.setLevel(Level.INFO);
        logger.addAppender(frame.getAppender());
        // Logged from the test thread, which is not the event dispatch thread.
        logger.info("hello");
        // The empty task runs only after the tasks queued before it, so when it returns the
        // appender's row has been added.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        // Exactly one model change, made on the event thread; a change made directly from the
        // logging thread would show false.
        assertEquals("[true]", onEventThread.toString());
        assertEquals("hello", table.getValueAt(0, 2));
        frame.dispose();
    }
}
