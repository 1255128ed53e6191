/*
 * Tests the location tab from two sides: a LocationScript read from an XML string is played in
 * real time while an Observer records each latitude it reports, and a LocationEventGenPanel wired
 * to an EventBridge has its first slider moved to check that each move queues an event and updates
 * the panel's event data. The script test waits on a blocking queue fed by the observer, so
 * location changes need no fixed sleeps, only a bounded poll for the stopped state.
 */
package com.sun.kvem.midp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.jme.toolkit.location.script.player.LocationScript;
import com.sun.kvem.standin.ProcessLime;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JSlider;

import org.junit.Test;

/**
 * The location tab: a location script played in time, and the orientation sliders telling the
 * device each change.
 */
public class LocationTest {

    /**
     * Wraps the given waypoint elements in a waypoints root, so an empty string gives a script
     * with no waypoints.
     */
    private static LocationScript script(String waypoints) throws IOException {
        return LocationScript.load(new ByteArrayInputStream(("<waypoints>" + waypoints + "</waypoints>").getBytes()));
    }

    @Test
    public void scriptPlaysItsWaypointsAtTheirTimes() throws Exception {
        LocationScript script = script("<waypoint time='0' latitude='50' longitude='14' altitude='200'/>"
                + "<waypoint time='300' latitude='50.001' longitude='14'/>");
        assertEquals(50, script.getCurrentLocation().getLatitude(), 0);
        // 0.001° of latitude is about 111.2 m; covered in the 300 ms between the two waypoints
        // that is about 370.6 m/s, and the move is due north, so the course is 0.
        assertEquals(370.6, script.getCurrentSpeed(), 0.5);
        assertEquals(0, script.getCurrentLocation().getCourse(), 0.01);
        // Filled on the script's notifying thread and drained here; polling with a timeout keeps a
        // lost notification from hanging the test.
        final BlockingQueue<Double> latitudes = new LinkedBlockingQueue<Double>();
        final LocationScript played = script;
        script.addLocationChangeObserver(new Observer() {
            public void update(Observable o, Object arg) {
                latitudes.add(played.getCurrentLocation().getLatitude());
            }
        });
        long started = System.currentTimeMillis();
        script.start();
        assertEquals(50.001, latitudes.poll(5, TimeUnit.SECONDS), 0);
        // The second waypoint is due 300 ms after start; 290 leaves 10 ms of slack.
        assertTrue(System.currentTimeMillis() - started >= 290);
        // Polls for up to 50 × 20 ms = 1 s for the script to reach STOPPED after its last
        // waypoint.
        for (int i = 0; i < 50 && script.getState() != LocationScript.State.STOPPED; i++) {
            Thread.sleep(20);
        }
        assertEquals(LocationScript.State.STOPPED, script.getState());
        assertEquals(0, script.getCurrentSpeed(), 0);
        // Stepping back from the last waypoint notifies again with the first waypoint's latitude
        // and leaves no waypoint before it.
        script.previousWaypoint();
        assertEquals(50, latitudes.poll(1, TimeUnit.SECONDS), 0);
        assertFalse(script.hasPreviousWaypoint());

        assertFalse(script("").hasWaypoints());
        assertNull(script("").getCurrentLocation());
        try {
            // A non-numeric time must make load fail with IOException; reaching the next line
            // means the script was accepted.
            script("<waypoint time='x' latitude='1' longitude='2'/>");
            throw new AssertionError("a script with a bad time was read");
        } catch (IOException expected) {
        }
    }

    @Test
    public void everySliderChangeReachesTheDevice() throws Exception {
        EventBridge events = new EventBridge();
        events.setLime(new ProcessLime());
        LocationEventGenPanel panel = new LocationEventGenPanel();
        panel.setEventManager(events);
        panel.start();
        JSlider azimuth = slider(panel);
        for (int value : new int[] {30, 60, 90}) {
            azimuth.setValue(value);
            // Each setValue must queue exactly this event, whose 4100 is the same key used for the
            // panel's event data below.
            assertArrayEquals(new int[] {11, 4100, 0, 0}, EventBridge.getEvents(false, 1000));
            // The first field follows the slider as a double, so 30 gives "30.0;false;0.0;0.0".
            assertEquals(value + ".0;false;0.0;0.0", panel.getEventData("4100"));
        }
    }

    /**
     * Depth-first search that returns the first JSlider in component order, or null when the tree
     * has none; the test takes it as the azimuth slider.
     */
    private static JSlider slider(Container container) {
        for (Component child : container.getComponents()) {
            if (child instanceof JSlider) {
                return (JSlider) child;
            } else if (child instanceof Container && slider((Container) child) != null) {
                return slider((Container) child);
            }
        }
        return null;
    }
}
