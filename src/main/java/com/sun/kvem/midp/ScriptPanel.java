/*
 * A row of five buttons drives a location script. Each press calls the matching script operation
 * and then recomputes which buttons are enabled. The panel also observes the current script's
 * state changes and refreshes the buttons through the Swing event queue. Replacing the script
 * moves that observer from the old script to the new one. Subclasses can change when start is
 * enabled and what pressing it does.
 */
package com.sun.kvem.midp;

import com.sun.jme.toolkit.location.script.player.LocationScript;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The buttons that play a location script: previous waypoint, start, pause, stop, next waypoint
 * (each with its icon, or a text sign when it has none).
 */
public class ScriptPanel extends JPanel {
    /**
     * Fallback labels in button order. Their length sets the button count, and pressed and
     * updateButtons rely on indexes 0 to 4 keeping this order.
     */
    private static final String[] SIGNS = {"|<", ">", "||", "[]", ">|"};

    private final JButton[] buttons = new JButton[SIGNS.length];
    private LocationScript script;

    private final Observer stateObserver = new Observer() {
        public void update(Observable o, Object arg) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateButtons();
                }
            });
        }
    };

    /**
     * @param icons the icons of previous, start, pause, stop and next
     */
    public ScriptPanel(Icon[] icons) {
        super(new FlowLayout(FlowLayout.LEFT, 2, 0));
        for (int i = 0; i < buttons.length; i++) {
            // The icons array needs at least as many entries as SIGNS; a null entry gives a text
            // button.
            buttons[i] = icons[i] != null ? new JButton(icons[i]) : new JButton(SIGNS[i]);
            // The anonymous listener needs a final copy of the loop index to capture.
            final int button = i;
            buttons[i].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    pressed(button);
                }
            });
            add(buttons[i]);
        }
        // With no script set yet, this disables every button.
        updateButtons();
    }

    private void pressed(int button) {
        switch (button) {
        case 0:
            // Buttons stay disabled while script is null, so these calls take it as set.
            script.previousWaypoint();
            break;
        case 1:
            startButtonAction();
            break;
        case 2:
            script.pause();
            break;
        case 3:
            script.stop();
            break;
        // Index 4, the next waypoint, is the only case left.
        default:
            script.nextWaypoint();
        }
        // Refreshes at once; the observer's refresh arrives later through invokeLater.
        updateButtons();
    }

    /**
     * @return whether the script set has waypoints and is not playing
     */
    protected boolean enableStartButton() {
        return script != null && script.hasWaypoints() && script.getState() != LocationScript.State.PLAYING;
    }

    protected void startButtonAction() {
        script.start();
    }

    public void setLocationScript(LocationScript script) {
        // Detaching first keeps the replaced script from refreshing this panel.
        if (this.script != null) {
            this.script.deleteStateChangeObserver(stateObserver);
        }
        this.script = script;
        if (script != null) {
            script.addStateChangeObserver(stateObserver);
        }
        updateButtons();
    }

    public void updateButtons() {
        boolean playing = script != null && script.getState() == LocationScript.State.PLAYING;
        buttons[0].setEnabled(script != null && script.hasPreviousWaypoint());
        buttons[1].setEnabled(enableStartButton());
        buttons[2].setEnabled(playing);
        // Stop is enabled in every state except STOPPED.
        buttons[3].setEnabled(script != null && script.getState() != LocationScript.State.STOPPED);
        buttons[4].setEnabled(script != null && script.hasNextWaypoint());
    }
}
