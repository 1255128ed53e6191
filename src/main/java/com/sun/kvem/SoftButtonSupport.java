package com.sun.kvem;

/**
 * A screen that shows the labels of the soft buttons on its border.
 */
public interface SoftButtonSupport {
    void setSoftButtonLabel(int id, String label);

    void setSoftButtonLabel(int id, String label, String label2);

    String getSoftButtonLabel(int id);

    int getSoftButtonCount();
}
