/*
 * Builds and shows the emulator's device window and passes its keyboard input to a separately
 * supplied listener. The setters must run before start. start first lays out the tool bar and
 * status bar. It then packs and places the window while holding the Lime lock, and shows the
 * window. Once the window opens, a key event post-processor registered with the global focus
 * manager forwards key events. stop unregisters it and disposes the frame.
 */
package com.sun.jme.emulator.ui.frame;

import com.sun.jme.toolkit.ui.util.ToolBar;
import com.sun.jme.toolkit.ui.util.UIUtils;
import com.sun.kvem.Lime;
import com.sun.kvem.UseAutoScaleDetector;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class DeviceFrame extends JFrame {

    /**
     * Supplies the lock held while packing and placing; when null, start locks on a fresh object,
     * which excludes no other thread.
     */
    private Lime lime;

    private KeyListener keyListener;

    private UseAutoScaleDetector useAutoScaleDetector;

    private StatusBar statusBar;

    /**
     * Post-processor currently registered with the focus manager, kept so windowOpened can replace
     * it and stop can remove it.
     */
    private KeyEventPostProcessor keyEventPostProcessor;

    public void setLime(Lime lime) {
        this.lime = lime;
    }

    public void setKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
    }

    public void setUseAutoScaleDetector(UseAutoScaleDetector useAutoScaleDetector) {
        this.useAutoScaleDetector = useAutoScaleDetector;
    }

    public void setStatusBar(StatusBar statusBar) {
        this.statusBar = statusBar;
    }

    public void start() throws InterruptedException {
        // The tool bar kept by the menu bar goes above the device, the status bar below what is
        // already at the bottom (the standard-input field).
        if (getJMenuBar() != null && getJMenuBar().getClientProperty(ToolBar.class) != null) {
            getContentPane().add((Component) getJMenuBar().getClientProperty(ToolBar.class), BorderLayout.NORTH);
        }
        if (statusBar != null) {
            JPanel bottom = new JPanel(new BorderLayout());
            // The cast assumes the content pane uses BorderLayout, the JFrame default. Adding the
            // old south component to the new panel removes it from the content pane, so the panel
            // can take the SOUTH slot with that component above the status bar.
            Component south = ((BorderLayout) getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH);
            if (south != null) {
                bottom.add(south, BorderLayout.NORTH);
            }
            bottom.add(statusBar, BorderLayout.SOUTH);
            getContentPane().add(bottom, BorderLayout.SOUTH);
        }

        Object lock = null;
        if (lime != null) {
            lock = lime.getLock();
        } else {
            lock = new Object();
        }
        synchronized (lock) {
            pack();
            Dimension dim = getSize();
            // with auto scale, limit the window to the usable screen size
            if (useAutoScaleDetector != null && useAutoScaleDetector.useAutoScale()) {
                Dimension usableScreenSize = UIUtils.getUsableScreenSize();
                setMaximumSize(usableScreenSize);
                // For example, a packed size of 800x1200 on a usable screen of 1280x1000 gives
                // 800x1000; without auto scale the packed size stays.
                setSize(new Dimension(
                        Math.min(dim.width, usableScreenSize.width),
                        Math.min(dim.height, usableScreenSize.height)));
            }
            WindowUtils.place(this);
        }
        addWindowListener(new WindowAdapter() {

            public void windowOpened(WindowEvent firstEvent) {

                // If the window opens again, the earlier post-processor is removed first so events
                // are not forwarded twice.
                if (keyEventPostProcessor != null) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventPostProcessor(keyEventPostProcessor);
                }
                keyEventPostProcessor = new KeyEventPostProcessor() {

                    public boolean postProcessKeyEvent(KeyEvent event) {

                        KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                        Window activeWindow =
                                keyboardFocusManager.getActiveWindow();
                        // Forwards only unconsumed events, only while this frame is active or no
                        // window of this application is active, and only when a listener is set.
                        if (!event.isConsumed() &&
                                (activeWindow == null || activeWindow == DeviceFrame.this) &&
                                keyListener != null) {
                            
                            switch (event.getID()) {
                                case KeyEvent.KEY_TYPED:
                                    keyListener.keyTyped(event);
                                    break;
                                    
                                case KeyEvent.KEY_PRESSED:
                                    keyListener.keyPressed(event);
                                    break;
                                    
                                case KeyEvent.KEY_RELEASED:
                                    keyListener.keyReleased(event);
                                    break;
                            }
                        }

                        // Returning false lets later post-processors and the default handling
                        // still see the event.
                        return false;
                    }
                };
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(keyEventPostProcessor);
            }
        });
        
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // Boolean.getBoolean is true only when this system property equals "true", ignoring case;
        // the frame is then built and sized but never shown.
        if (!Boolean.getBoolean("emulator.headless")) {
            setVisible(true);
            // Turning always-on-top on and straight off raises the window without leaving it
            // pinned above others.
            setAlwaysOnTop(true);
            setAlwaysOnTop(false);
        }

    }

    public void stop() {
        if (keyEventPostProcessor != null) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventPostProcessor(keyEventPostProcessor);
            keyEventPostProcessor = null;
        }
        dispose();
    }

}
