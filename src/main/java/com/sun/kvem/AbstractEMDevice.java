package com.sun.kvem;

import javax.swing.JComponent;

/**
 * The component of an emulated device: its skin and screens, turning and switching states.
 */
public abstract class AbstractEMDevice extends JComponent {
    /**
     * @return the main screen of the current state
     */
    public abstract Object getPrimaryScreen();

    public abstract void addRotationListener(EmulatorRotationListener listener);

    public abstract void removeRotationListener(EmulatorRotationListener listener);

    public abstract void addStateListener(EmulatorStateListener listener);

    public abstract void removeStateListener(EmulatorStateListener listener);
}
