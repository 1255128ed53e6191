package com.sun.jme.toolkit.ui.accesspoint;

import java.beans.PropertyChangeEvent;

/**
 * A change of the table of access points: a row inserted (1), deleted (2), or all rows (3).
 */
public class TablePropertyChangeEvent extends PropertyChangeEvent {
    private final int type;
    private final int rowIndex;

    public TablePropertyChangeEvent(Object source, String propertyName, int type, int rowIndex) {
        super(source, propertyName, null, null);
        this.type = type;
        this.rowIndex = rowIndex;
    }

    public int getType() {
        return type;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
