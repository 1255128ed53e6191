package com.sun.kvem.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Rows of components, each with its label in a first column.
 */
public class LabeledComponentBlock extends JPanel {
    private int rows;

    public LabeledComponentBlock() {
        super(new GridBagLayout());
    }

    /**
     * Adds a row: the label (none when null), then the components side by side, the first taking
     * the width that is left.
     */
    public void addRow(String label, JComponent... components) {
        if (label != null) {
            add(new JLabel(label), new GridBagConstraints(0, rows, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(2, 2, 2, 6), 0, 0));
        }
        for (int i = 0; i < components.length; i++) {
            add(components[i], new GridBagConstraints(i + 1, rows, components.length == 1 ? 2 : 1, 1, i == 0 ? 1 : 0, 0,
                    GridBagConstraints.WEST, i == 0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE,
                    new Insets(2, 2, 2, 2), 0, 0));
        }
        rows++;
    }

    /**
     * Adds a row of one component that keeps its own size, at the right end of the row.
     *
     * @param gaps the pixels left free before the component, one number each side (none: 0)
     */
    public void addRow(String label, int[] gaps, JComponent component) {
        if (label != null) {
            add(new JLabel(label), new GridBagConstraints(0, rows, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(2, 2, 2, 6), 0, 0));
        }
        add(component, new GridBagConstraints(1, rows, 2, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(2, gaps.length > 0 ? gaps[0] : 2, 2, gaps.length > 1 ? gaps[1] : 2), 0, 0));
        rows++;
    }
}
