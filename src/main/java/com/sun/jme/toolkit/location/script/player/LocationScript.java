/*
 * Loads waypoints from an XML stream, works out once how each waypoint heads to the next, and then
 * plays them on a daemon thread that waits out the gap between two waypoint times before moving
 * the current index on. The waypoint list, the current index, the state and the player thread all
 * live behind this object's monitor. start, pause, stop and the manual moves all call notifyAll,
 * so a waiting player thread checks again at once. State observers are told from setState while
 * the lock is held. Location observers are told after the lock is released.
 */
package com.sun.jme.toolkit.location.script.player;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * A location script played back in time: the waypoints of an XML file
 * <code>&lt;waypoints&gt;&lt;waypoint time="MS" latitude="DEG" longitude="DEG" altitude="M"/&gt;...</code>
 * (time in milliseconds from the start, in order). Playing moves from waypoint to waypoint at
 * their times and tells the location observers of each; the state observers learn each start,
 * pause and stop.
 */
public class LocationScript implements Runnable {

    /**
     * The states of the playback.
     */
    public enum State { STOPPED, PLAYING, PAUSED }

    /**
     * Mean Earth radius in metres, so the haversine in distance gives metres and getCurrentSpeed
     * gives metres a second.
     */
    private static final double EARTH_RADIUS = 6371000;

    /**
     * Waypoints in document order; the course of each is set once in the constructor and the list
     * is never changed afterwards.
     */
    private final List<ScriptLocation> waypoints;
    private final Notifier locationObservers = new Notifier();
    private final Notifier stateObservers = new Notifier();
    /**
     * Index into waypoints; it stays in 0..size-1 and is 0 when the list is empty.
     */
    private int current;
    private State state = State.STOPPED;
    /**
     * The thread started most recently; run ends any other thread, so an older player that is
     * still waking up after a stop and start quits.
     */
    private Thread player;

    private LocationScript(List<ScriptLocation> waypoints) {
        this.waypoints = waypoints;
        // Each waypoint except the last gets the bearing to the one after it.
        for (int i = 0; i + 1 < waypoints.size(); i++) {
            waypoints.get(i).setCourse(course(waypoints.get(i), waypoints.get(i + 1)));
        }
        // The last waypoint takes the previous course; a lone waypoint keeps the float default of
        // 0.
        if (waypoints.size() > 1) {
            waypoints.get(waypoints.size() - 1).setCourse(waypoints.get(waypoints.size() - 2).getCourse());
        }
    }

    /**
     * Reads a script.
     *
     * @throws IOException when it cannot be read or is no location script
     */
    public static LocationScript load(InputStream in) throws IOException {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Every external entity, such as a DTD reference, resolves to empty input, so parsing
            // reads only the given stream.
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // getElementsByTagName finds waypoint elements at any depth, in document order, not
            // only the children of the root.
            NodeList nodes = builder.parse(in)
                    .getElementsByTagName("waypoint");
            List<ScriptLocation> waypoints = new ArrayList<ScriptLocation>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Element waypoint = (Element) nodes.item(i);
                // time, latitude and longitude must parse or a NumberFormatException is thrown; a
                // missing altitude attribute reads as empty and becomes 0.
                waypoints.add(new ScriptLocation(Long.parseLong(waypoint.getAttribute("time")),
                        Double.parseDouble(waypoint.getAttribute("latitude")),
                        Double.parseDouble(waypoint.getAttribute("longitude")),
                        waypoint.getAttribute("altitude").isEmpty() ? 0 : Float.parseFloat(waypoint.getAttribute("altitude"))));
            }
            return new LocationScript(waypoints);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Not a location script: " + e.getMessage(), e);
        } finally {
            // The stream is closed on success and on every failure.
            in.close();
        }
    }

    public boolean hasWaypoints() {
        return !waypoints.isEmpty();
    }

    public synchronized ScriptLocation getCurrentLocation() {
        // Null only when the script has no waypoints.
        return waypoints.isEmpty() ? null : waypoints.get(current);
    }

    /**
     * @return the metres a second from the current waypoint to the next (0 at the last)
     */
    public synchronized float getCurrentSpeed() {
        // At the last waypoint, or with no waypoints, there is no next leg, so the speed is 0.
        if (current + 1 >= waypoints.size()) {
            return 0;
        }
        ScriptLocation from = waypoints.get(current);
        ScriptLocation to = waypoints.get(current + 1);
        long millis = to.getTime() - from.getTime();
        // A gap that is zero or negative gives 0 rather than a division by zero. Example: 100 m
        // over 20000 ms gives 100*1000/20000 = 5 m/s.
        return millis <= 0 ? 0 : (float) (distance(from, to) * 1000 / millis);
    }

    public synchronized State getState() {
        return state;
    }

    public synchronized boolean hasPreviousWaypoint() {
        return current > 0;
    }

    public synchronized boolean hasNextWaypoint() {
        return current + 1 < waypoints.size();
    }

    public void addLocationChangeObserver(Observer observer) {
        locationObservers.addObserver(observer);
    }

    public void deleteLocationChangeObserver(Observer observer) {
        locationObservers.deleteObserver(observer);
    }

    public void addStateChangeObserver(Observer observer) {
        stateObservers.addObserver(observer);
    }

    public void deleteStateChangeObserver(Observer observer) {
        stateObservers.deleteObserver(observer);
    }

    /**
     * Plays from the current waypoint (from the first once it stopped at the last).
     */
    public synchronized void start() {
        // Does nothing while playing or with no waypoints; from PAUSED it resumes at the current
        // waypoint.
        if (state == State.PLAYING || waypoints.isEmpty()) {
            return;
        }
        // run leaves current on the last waypoint when it stops by itself, so starting again
        // rewinds to the first.
        if (state == State.STOPPED && !hasNextWaypoint()) {
            current = 0;
        }
        setState(State.PLAYING);
        // A new thread on each start, because the previous one ends once it leaves PLAYING; as a
        // daemon it does not keep the JVM running.
        player = new Thread(this, "Location script");
        player.setDaemon(true);
        player.start();
    }

    public synchronized void pause() {
        if (state == State.PLAYING) {
            setState(State.PAUSED);
            // Wakes the player, which sees the changed state and ends; a later start creates a new
            // one.
            notifyAll();
        }
    }

    public synchronized void stop() {
        // Rewinds and tells the state observers even when already stopped; the location observers
        // are not told about the rewind.
        current = 0;
        setState(State.STOPPED);
        notifyAll();
    }

    public void previousWaypoint() {
        move(-1);
    }

    public void nextWaypoint() {
        move(1);
    }

    private void move(int step) {
        synchronized (this) {
            // A step past either end is ignored and nobody is notified.
            if (current + step < 0 || current + step >= waypoints.size()) {
                return;
            }
            current += step;
            // A playing thread that is waiting for the old next waypoint wakes up and times the
            // gap again from the new current waypoint.
            notifyAll();
        }
        locationObservers.changed(null);
    }

    private void setState(State newState) {
        // Callers hold the monitor; observers are told even when the state is unchanged.
        state = newState;
        stateObservers.changed(newState);
    }

    /**
     * Waits for the time of each next waypoint while playing.
     */
    public void run() {
        Thread self = Thread.currentThread();
        while (true) {
            synchronized (this) {
                // Ends when this thread has been replaced by a later start, or when playback was
                // paused or stopped.
                if (player != self || state != State.PLAYING) {
                    return;
                }
                // Playback ends on its own at the last waypoint, which stays current.
                if (!hasNextWaypoint()) {
                    setState(State.STOPPED);
                    return;
                }
                int waitingFor = current + 1;
                // The deadline is now plus the time difference between the two waypoints. Example:
                // times 2000 and 5000 wait 3000 ms.
                long until = System.currentTimeMillis() + waypoints.get(waitingFor).getTime() - waypoints.get(current).getTime();
                // Waits again after early or spurious wakeups until the deadline; it leaves early
                // if the state changes or current is moved.
                for (long left; state == State.PLAYING && current + 1 == waitingFor
                        && (left = until - System.currentTimeMillis()) > 0;) {
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread without changing the state.
                        return;
                    }
                }
                // After a pause, stop or manual move, the loop goes round again: the top check
                // ends the thread or starts timing from the new current waypoint.
                if (state != State.PLAYING || current + 1 != waitingFor) {
                    continue;
                }
                current = waitingFor;
            }
            // Location observers are notified outside the lock, so they can call back into the
            // synchronized getters.
            locationObservers.changed(null);
        }
    }

    /**
     * Haversine great-circle distance on a sphere of EARTH_RADIUS, in metres; altitude is not
     * used.
     */
    private static double distance(ScriptLocation from, ScriptLocation to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Initial great-circle bearing in degrees, measured clockwise from north.
     */
    private static float course(ScriptLocation from, ScriptLocation to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double bearing = Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)));
        // atan2 gives -180..180, so this shifts it into 0..360; for example -90 (due west) becomes
        // 270.
        return (float) ((bearing + 360) % 360);
    }

    /**
     * Tells its observers of each change.
     */
    private static class Notifier extends Observable {
        void changed(Object what) {
            // Observable.notifyObservers does nothing unless the changed flag is set first, so
            // every call sets it.
            setChanged();
            notifyObservers(what);
        }
    }
}
