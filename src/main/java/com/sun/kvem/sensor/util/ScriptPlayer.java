/*
 * Plays a loaded script on a daemon thread: start begins or resumes play, tryStop pauses, and the
 * thread sets each channel value once its time from the start has come. The state is read and
 * changed under the player's lock, and each change is fired as the state property. Position keeps
 * the milliseconds played, so a later start resumes from there. When the last value is given, or
 * setting a value throws, the state becomes FINISHED, which start never leaves; a failure also
 * goes to the failure listeners.
 */
package com.sun.kvem.sensor.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays a sensor script: gives each value to its channel at its time, and tells its state
 * ("state": playing, paused, finished) and its failures.
 */
public class ScriptPlayer implements Runnable {
    private enum State { PAUSED, PLAYING, FINISHED }

    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
    /**
     * A copy-on-write list, so the play thread can call listeners while other threads add or
     * remove them.
     */
    private final List<ScriptFailureListener> failureListeners = new CopyOnWriteArrayList<ScriptFailureListener>();
    private final ScriptLoader.Script script;
    private State state = State.PAUSED;
    /**
     * Index of the next value to set; position is the milliseconds played so far.
     */
    private int next;
    private long position;
    private Thread thread;

    public ScriptPlayer(ScriptLoader.Script script) {
        this.script = script;
    }

    /**
     * Plays on from where it was paused.
     */
    public synchronized void start() {
        if (state != State.PAUSED) {
            return;
        }
        // Each start makes a new thread; an older thread that wakes finds it is no longer the
        // thread and returns, so only one thread plays.
        thread = new Thread(this, "Sensor script");
        thread.setDaemon(true);
        setState(State.PLAYING);
        thread.start();
    }

    /**
     * Pauses the playing.
     */
    public synchronized void tryStop() {
        if (state == State.PLAYING) {
            setState(State.PAUSED);
            // Wakes the play thread from its timed wait so it sees the pause and ends at once.
            notifyAll();
        }
    }

    public synchronized boolean isFinished() {
        return state == State.FINISHED;
    }

    public synchronized boolean isPlaying() {
        return state == State.PLAYING;
    }

    public synchronized boolean isPaused() {
        return state == State.PAUSED;
    }

    public void addFailureListener(ScriptFailureListener listener) {
        failureListeners.add(listener);
    }

    public void removeFailureListener(ScriptFailureListener listener) {
        failureListeners.remove(listener);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        listeners.removePropertyChangeListener(listener);
    }

    private void setState(State newState) {
        State old = state;
        state = newState;
        listeners.firePropertyChange("state", old, newState);
    }

    public void run() {
        Thread self = Thread.currentThread();
        // Backdating the start by the position resumes the timing: after 1500 ms played, a value
        // at 2000 ms waits 500 ms more.
        long started = System.currentTimeMillis() - position;
        try {
            while (true) {
                int index;
                synchronized (this) {
                    if (thread != self || state != State.PLAYING) {
                        return;
                    }
                    // Past the last value the play is FINISHED, and no later start plays again.
                    if (next == script.times.size()) {
                        setState(State.FINISHED);
                        return;
                    }
                    long wait = started + script.times.get(next) - System.currentTimeMillis();
                    if (wait > 0) {
                        // The wait releases the lock so tryStop can act. After any wake, early or
                        // not, the position is recorded and the loop checks the state and the time
                        // again.
                        wait(wait);
                        position = System.currentTimeMillis() - started;
                        continue;
                    }
                    position = script.times.get(next);
                    index = next++;
                }
                // The value is set outside the lock, so channel listeners run without the player's
                // lock held.
                script.channels.get(index).setValue(script.values.get(index));
                long duration = script.getDuration();
                // Progress is a percentage of the last value's time: position 1500 of 3000 gives
                // 50, and a script whose last time is 0 gives 100.
                script.getCurrentProgressProperty().setValue(duration == 0 ? 100 : (int) (position * 100 / duration));
            }
        } catch (Exception e) {
            // Any exception, an interrupted wait included, ends the play as FINISHED before the
            // failure listeners hear of it.
            synchronized (this) {
                setState(State.FINISHED);
            }
            for (ScriptFailureListener listener : failureListeners) {
                listener.failure(e);
            }
        }
    }
}
