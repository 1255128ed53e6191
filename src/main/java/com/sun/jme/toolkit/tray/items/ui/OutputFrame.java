/*
 * Shows log4j events as rows of a read-only three-column table of logger, level and message, and
 * keeps the view on the newest row unless the user has scrolled away. The inner appender, reached
 * through getAppender, turns each accepted event into a row and hands it to the event thread,
 * where the table grows. That growth fires componentResized, which scrolls to the bottom while
 * scrollDownBlock is false; the scrollbar mouse and wheel listeners set the flag when the view
 * leaves the bottom and clear it when it returns. All three listeners lock the vertical scrollbar
 * object around the flag.
 */
package com.sun.jme.toolkit.tray.items.ui;

import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class OutputFrame extends javax.swing.JFrame {

    private OutputFrameAppender appender = new OutputFrameAppender();
    private javax.swing.JTextField findField;
    private javax.swing.JTable table;
    private javax.swing.JScrollPane tableScrollPane;

    /**
     * True while the user holds the view away from the bottom; it suppresses auto-scrolling on
     * resize.
     */
    private boolean scrollDownBlock = false;

    public class OutputFrameAppender implements Appender {
        
        /**
         * Head and tail of a singly linked filter chain; keeping the tail lets addFilter append
         * without walking the list.
         */
        private Filter filterChain;
        private Filter lastFilter;
        private String appenderName = OutputFrameAppender.class.getSimpleName();

        private OutputFrameAppender() { }

        public void addFilter(Filter filter) {
            if(filterChain==null){
                filterChain = filter;
                lastFilter = filterChain;
            }else{
                // Links the new filter after the current tail through setNext, then makes it the
                // tail.
                lastFilter.setNext(filter);
                lastFilter = filter;
            }
        }

        public Filter getFilter() {
            return filterChain;
        }

        public void clearFilters() {
            lastFilter = null;
            filterChain = null;
        }

        public void close() { }

        public void doAppend(LoggingEvent event) {
            // Only the head filter's decide is called here; DENY drops the event and any other
            // answer lets it through.
            if(filterChain!=null && (filterChain.decide(event)==Filter.DENY)){
                return;
            }
            // Values are read now, on the logging thread; the message is the rendered text, so no
            // Layout is involved.
            final Object[] row = new Object[]{event.getLoggerName(), event.getLevel().toString(), event.getRenderedMessage()};
            // Any thread may log; the table is changed on the event thread only.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ((DefaultTableModel)table.getModel()).addRow(row);
                }
            });
}

        /**
         * Error handlers and layouts go unused: the setters ignore their argument, the getters
         * return null and requiresLayout reports false.
         */
        public void setErrorHandler(ErrorHandler errorHandler) { }

        public ErrorHandler getErrorHandler() { return null; }

        public void setLayout(Layout layout) { }

        public Layout getLayout() { return null; }

        public boolean requiresLayout() { return false; }

        public String getName() { return appenderName;  }

        public void setName(String string) { appenderName = string; }
    };

    public OutputFrameAppender getAppender() { return appender; }
    
    public OutputFrame() {
        initComponents();
        // The find field is built by initComponents but hidden right after construction.
        findField.setVisible(false);
        tableScrollPane.getVerticalScrollBar().addMouseListener(
                new MouseAdapter(){
            
            @Override
            public void mousePressed(MouseEvent e) {
                // Pressing on the scrollbar always blocks auto-scroll while the thumb may be
                // dragged.
                synchronized(tableScrollPane.getVerticalScrollBar()){
                    scrollDownBlock = true;
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                synchronized(tableScrollPane.getVerticalScrollBar()){
                    JScrollBar scrollBar = tableScrollPane.getVerticalScrollBar();
                    // Release re-enables auto-scroll only if the thumb ends at the bottom: with
                    // maximum 1000 and visible amount 200, a value of 800 or more counts as
                    // bottom.
                    if(scrollBar.getValue()>=scrollBar.getMaximum()-scrollBar.getVisibleAmount()){
                        scrollDownBlock = false;
                    }
                }
            }
        } );
        tableScrollPane.addMouseWheelListener(
                new MouseWheelListener(){

            public void mouseWheelMoved(MouseWheelEvent e) {
                synchronized(tableScrollPane.getVerticalScrollBar()){
                    JScrollBar scrollBar = tableScrollPane.getVerticalScrollBar();
                    // Recomputed on each wheel event: blocked whenever the value is below the
                    // bottom position.
                    scrollDownBlock = scrollBar.getValue()<
                            scrollBar.getMaximum()-scrollBar.getVisibleAmount();
                }
            }
        });
        table.addComponentListener(
                new ComponentAdapter(){
                    
            @Override
            public void componentResized(ComponentEvent e) {
                synchronized(tableScrollPane.getVerticalScrollBar()){
                    // When not blocked, a resize from added rows moves the view to the last
                    // position, showing the newest row.
                    if(scrollDownBlock) return;
                    JScrollBar scrollBar = tableScrollPane.getVerticalScrollBar();
                    scrollBar.setValue(scrollBar.getMaximum()-scrollBar.getVisibleAmount());
                }
            }
        } );
    }

    private void initComponents() {
        tableScrollPane = new javax.swing.JScrollPane();
        table = new javax.swing.JTable();
        findField = new javax.swing.JTextField();

        // The frame's initial size comes from this preferred size through pack.
        tableScrollPane.setPreferredSize(new java.awt.Dimension(900, 700));
        table.setModel(new javax.swing.table.DefaultTableModel(
                new Object [][] {
                },
                new String [] {
                    ToolkitResources.getString("TRAY.OUTPUT.LOGGER"),
                    ToolkitResources.getString("TRAY.OUTPUT.LEVEL"),
                    ToolkitResources.getString("TRAY.OUTPUT.MESSAGE")
                }
                ) {
                    // Every column holds strings and no cell is editable, so the log view is
                    // read-only.
                    Class[] types = new Class [] {
                        String.class, String.class, String.class
                    };
                    boolean[] canEdit = new boolean [] {
                        false, false, false
                    };
                    
                    public Class getColumnClass(int columnIndex) {
                        return types [columnIndex];
                    }
                    
                    public boolean isCellEditable(int rowIndex, int columnIndex) {
                        return canEdit [columnIndex];
                    }
                }
                );
        table.setColumnSelectionAllowed(true);
        tableScrollPane.setViewportView(table);
        table.getColumnModel().getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

        table.getColumnModel().getColumn(0).setPreferredWidth(100);
        // The level column is held to at most 50 pixels, while logger and message split the rest
        // at about 1 to 5 by preferred width.
        table.getColumnModel().getColumn(1).setMinWidth(0);
        table.getColumnModel().getColumn(1).setPreferredWidth(50);
        table.getColumnModel().getColumn(1).setMaxWidth(50);
        table.getColumnModel().getColumn(2).setPreferredWidth(500);

        getContentPane().add(tableScrollPane, BorderLayout.CENTER);
        getContentPane().add(findField, BorderLayout.PAGE_END);

        pack();
    }

}
