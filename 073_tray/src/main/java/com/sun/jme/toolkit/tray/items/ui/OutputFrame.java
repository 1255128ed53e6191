/*
 * Shows log4j events as rows of logger name, level and message in a read-only table. The inner
 * appender builds each row on the logging thread and adds it to the table model later on the event
 * thread. Mouse and wheel listeners set scrollDownBlock when the user leaves the bottom, and the
 * table's resize listener scrolls to the newest rows unless that flag is set. All three read or
 * write the flag while synchronized on the vertical scroll bar.
 */
package com.sun.jme.toolkit.tray.items.ui;

import java.awt.Dimension;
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

/**
 * <p>
 * Window for log4j output.
 * </p>
 * 
 */
public class OutputFrame extends javax.swing.JFrame {

	/**
	 * One appender per frame; it writes into this frame's table model on the event thread.
	 */
	private OutputFrameAppender appender = new OutputFrameAppender();

	/**
	 * Gets the appender object be used by log4j
	 * 
	 * @return the appender
	 */
	public OutputFrameAppender getAppender() {
		return appender;
	}

	/**
	 * Creates new form OutputFrame
	 */
	public OutputFrame() {
		initComponents();
		// The find field is built and laid out in initComponents but stays hidden.
		findField.setVisible(false);
		tableScrollPane.getVerticalScrollBar().addMouseListener(
				new MouseAdapter() {
					// Grabbing the scroll bar stops auto-scrolling while the user drags.
					public void mousePressed(MouseEvent e) {
						synchronized (tableScrollPane.getVerticalScrollBar()) {
							scrollDownBlock = true;
						}
					}

					public void mouseReleased(MouseEvent e) {
						synchronized (tableScrollPane.getVerticalScrollBar()) {
							JScrollBar bar = tableScrollPane
									.getVerticalScrollBar();
							// The bottom means value at least maximum minus visible amount; with
							// maximum 1000 and visible 200, releasing at 800 resumes
							// auto-scrolling, releasing at 500 keeps it off.
							if (bar.getValue() >= bar.getMaximum()
									- bar.getVisibleAmount()) {
								scrollDownBlock = false;
							}
						}
					}
				});
		tableScrollPane.addMouseWheelListener(new MouseWheelListener() {

			public void mouseWheelMoved(MouseWheelEvent e) {
				synchronized (tableScrollPane.getVerticalScrollBar()) {
					JScrollBar bar = tableScrollPane.getVerticalScrollBar();
					// Recomputed on every wheel event, so wheeling back to the bottom turns
					// auto-scrolling on again.
					scrollDownBlock = !(bar.getValue() >= bar.getMaximum()
							- bar.getVisibleAmount());
				}
			}
		});
		// Added rows make the table taller, which fires this resize and lets the view follow new
		// output.
		table.addComponentListener(new ComponentAdapter() {

			public void componentResized(ComponentEvent e) {
				synchronized (tableScrollPane.getVerticalScrollBar()) {
					if (!scrollDownBlock) {
						JScrollBar bar = tableScrollPane
								.getVerticalScrollBar();
						bar.setValue(bar.getMaximum()
								- bar.getVisibleAmount());
					}
				}
			}
		});
	}

	/**
	 * True while the user has moved away from the bottom; only touched inside blocks synchronized
	 * on the vertical scroll bar.
	 */
	private boolean scrollDownBlock = false;

	/**
	 * Table component
	 */
	private javax.swing.JTable table;
	/**
	 * ScrollPane component
	 */
	private javax.swing.JScrollPane tableScrollPane;

	/**
	 * Appender defined for log4j output.
	 * 
	 * 
	 */
	private class OutputFrameAppender implements Appender {

		private Filter filterChain;
		private Filter lastFilter;
		private String appenderName = OutputFrameAppender.class
				.getSimpleName();

		/**
		 * Filters form a linked chain; lastFilter tracks its tail so a new filter is appended
		 * without walking the chain.
		 */
		public void addFilter(Filter newFilter) {
			if (filterChain == null) {
				filterChain = newFilter;
				lastFilter = newFilter;
			} else {
				lastFilter.setNext(newFilter);
				lastFilter = newFilter;
			}
		}

		public Filter getFilter() {
			return filterChain;
		}

		public void clearFilters() {
			lastFilter = null;
			filterChain = null;
		}

		public void close() {
		}

		public void doAppend(LoggingEvent arg0) {
			if (filterChain != null) {
				// Only the first filter's decision is checked here; any result other than DENY
				// adds the row.
				if (filterChain.decide(arg0) == Filter.DENY) {
					return;
				}
			}
			// The values are read now, on the logging thread, in the same order as the model's
			// Logger, Level and Message columns.
			final Object[] row = new Object[]{arg0
					.getLoggerName(), arg0.getLevel().toString(),
					arg0.getRenderedMessage()};
			// Any thread may log; the table is changed on the event thread only.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					((DefaultTableModel) table.getModel()).addRow(row);
				}
			});

		}

		public void setErrorHandler(ErrorHandler arg0) {
		}

		public ErrorHandler getErrorHandler() {
			return null;
		}

		public void setLayout(Layout arg0) {
		}

		public Layout getLayout() {
			return null;
		}

		public boolean requiresLayout() {
			// Returning false lets the appender be used without a layout, since rows take the
			// rendered message directly.
			return false;
		}

		public String getName() {
			return appenderName;
		}

		public void setName(String arg0) {
			appenderName = arg0;
		}

	}

	/**
	 * TextField component for find
	 */
	private javax.swing.JTextField findField;

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {
		tableScrollPane = new javax.swing.JScrollPane();
		table = new javax.swing.JTable();
		findField = new javax.swing.JTextField();

		tableScrollPane.setPreferredSize(new Dimension(900, 700));
		table
				.setModel(new DefaultTableModel(
						new Object[][]{},
						new String[]{"Logger", "Level", "Message"}) {
					// Each column reports String and refuses edits; both arrays are indexed by
					// column, valid for 0 to 2.
					Class[] types = new Class[]{java.lang.String.class,
							java.lang.String.class, java.lang.String.class};
					boolean[] canEdit = new boolean[]{false, false, false};

					public Class getColumnClass(int columnIndex) {
						return types[columnIndex];
					}

					public boolean isCellEditable(int rowIndex, int columnIndex) {
						return canEdit[columnIndex];
					}
				});
		table.setColumnSelectionAllowed(true);
		tableScrollPane.setViewportView(table);
		table.getColumnModel().getSelectionModel().setSelectionMode(
				javax.swing.ListSelectionModel.SINGLE_SELECTION);
		table.getColumnModel().getColumn(0).setPreferredWidth(100);
		table.getColumnModel().getColumn(1).setMinWidth(0);
		table.getColumnModel().getColumn(1).setPreferredWidth(50);
		// The level column is held at 50 pixels wide, leaving the rest to logger and message.
		table.getColumnModel().getColumn(1).setMaxWidth(50);
		table.getColumnModel().getColumn(2).setPreferredWidth(500);

		getContentPane().add(tableScrollPane, java.awt.BorderLayout.CENTER);

		getContentPane().add(findField, java.awt.BorderLayout.PAGE_END);
		pack();
	}

}
