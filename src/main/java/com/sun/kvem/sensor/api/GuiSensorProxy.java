package com.sun.kvem.sensor.api;

import javax.swing.JComponent;

/**
 * A sensor whose values are set by hand, in its controls.
 */
public interface GuiSensorProxy extends SensorProxy {

    JComponent getGuiControls();
}
