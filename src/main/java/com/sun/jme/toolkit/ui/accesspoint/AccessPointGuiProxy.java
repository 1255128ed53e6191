package com.sun.jme.toolkit.ui.accesspoint;

import javax.swing.JComponent;

/**
 * An access point set by hand, in its controls.
 */
public interface AccessPointGuiProxy extends AccessPointProxy {

    JComponent getGuiControls();

    boolean isAvailableWritable();

    boolean isConnectedWritable();

    boolean init();

    boolean finish();
}
