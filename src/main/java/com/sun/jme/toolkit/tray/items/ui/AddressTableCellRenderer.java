/*
 * Draws each table cell as a freshly built opaque label on a light gray or selection background.
 * Its borders leave one grid-colored line between rows and another under the last row.
 */
package com.sun.jme.toolkit.tray.items.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.TableCellRenderer;

public class AddressTableCellRenderer implements TableCellRenderer {

    private static final Color CELL_NORMAL_BACKGROUND = new Color(230, 230, 230);

    @Override
    public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        Color tableSelectionColor = table.getSelectionBackground();
        Color tableTextColor = table.getForeground();

        // CHECKSTYLE:OFF
        Color backgroundColor = CELL_NORMAL_BACKGROUND;
        if (isSelected) {
            backgroundColor = tableSelectionColor;
        }

        MatteBorder bottomCellBorder = null;
        // if row is not the last row of the table
        if (row < table.getRowCount() - 1) {
            bottomCellBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, backgroundColor);
        } else {
            bottomCellBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, table.getGridColor());
        }

        CompoundBorder cellBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(1, 0, 0, 0, table.getGridColor()),
                        BorderFactory.createMatteBorder(0, 1, 0, 1, backgroundColor)),
                bottomCellBorder);

        // A new label is built on each call, so no styling carries over from one cell to the next;
        // the text is the value's toString.
        JLabel label = new JLabel();
        label.setText(value.toString());
        label.setOpaque(true);
        label.setBackground(null);
        label.setIcon(null);
        label.setVerticalAlignment(SwingConstants.TOP);
        label.setBorder(cellBorder);
        label.setBackground(backgroundColor);
        label.setForeground(tableTextColor);

        return label;
        // CHECKSTYLE:ON
    }
}
