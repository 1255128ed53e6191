package com.sun.jme.emulator.events;

import com.sun.jme.emulator.events.spi.DeviceEventManagerSpi;
import com.sun.kvem.Lime;

import org.apache.log4j.Logger;

public class GenericEventManager implements DeviceEventManagerSpi {

    /**
     * Reference back to main application.
     */
    protected Lime lime;
    /**
     * FIFO queue of events.
     */
    private Queue queue = new Queue();
    protected final static Logger LOGGER = Logger.getLogger(GenericEventManager.class);

    public void setLime(Lime lime) {
        this.lime = lime;
    }

    /**
     * setLime must be called first, because every queued event also increments the event count on
     * lime.
     */
    public void queueEvent(Object event) {
        queue.queue(event);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Queuing event " + event);
        }
        lime.incrementEventCount();
    }

    /**
     * waitFor is an absolute deadline in ms since the epoch. Zero or less waits without limit.
     */
    public Object dequeueEvent(long waitFor) {
        Object event = queue.dequeue(waitFor, true);
        if (event != null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Dequeued event " + event);
            }
        }
        return event;
    }

    public void deleteEvent(Object event) {
        queue.delete(event);
    }

    /**
     * Returns the first event on the queue or waits until one occurs. If
     * <CODE>forever</CODE> is false, then it returns
     * <CODE>null</CODE> if no event arrives before the timeout
     * <CODE>waitFor</CODE> expires.
     *
     * @param forever flag saying whether to wait forever or not
     * @param waitFor number of ms to wait if non-forever wait is indicated
     * @return the first event placed on the event queue
     */
    protected int[] takeEvent(boolean forever, long waitFor) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Get Event: forever = " + forever + ", waitFor = " + waitFor);
        }

        long timeout;

        // Turns the relative wait into the absolute deadline Queue expects: now 1000 and waitFor
        // 250 give 1250. Forever maps to 0, which means no limit. A negative wait maps to now, so
        // an empty queue returns null at once.
        long now = System.currentTimeMillis();
        timeout = now + waitFor;
        if (forever) {
            timeout = 0L;
        } else if (waitFor < 0L) {
            timeout = now;
        }
        // Only events queued as int[] survive this cast.
        return (int[]) dequeueEvent(timeout);
    }

    static private class Queue {

        /**
         * First element of queue, valid if count != 0
         */
        int start = 0;
        /**
         * Index following the last element of queue
         */
        int end = 0;
        /**
         * Number of objects in queue
         */
        int count = 0;
        /**
         * Array of buffered objects
         */
        Object[] buffer = new Object[4];

        /**
         * Places an object in the buffer, growing it when full.
         *
         * @param obj object to place on the buffer
         */
        synchronized void queue(Object obj) {
            // A full buffer has start equal to end. Copying from start to the end of the array,
            // then the head, unrolls the ring so the oldest element lands at index 0.
            if (count == buffer.length) {
                Object[] newbuffer = new Object[buffer.length * 2];
                System.arraycopy(buffer, start, newbuffer, 0, buffer.length - start);
                System.arraycopy(buffer, 0, newbuffer, buffer.length - start, start);
                start = 0;
                end = buffer.length;
                buffer = newbuffer;
            }
            buffer[end++] = obj;
            end %= buffer.length;
            count++;
            // Wakes threads blocked in dequeue.
            notifyAll();
        }

        /**
         * Returns the first object in the buffer, removing it if
         * <CODE>remove</CODE> is true. If <CODE>waitFor</CODE> is positive,
         * then returns <CODE>null</CODE> if no object arrives before the
         * time <CODE>waitFor</CODE> (in ms since the epoch) is reached.
         *
         * @param waitFor time in ms until which to wait for the next object
         * @param remove whether to take the object off the buffer
         * @return an object on the buffer
         */
        synchronized Object dequeue(long waitFor, boolean remove) {
            // This local shadows the field start, so the field is written this.start below.
            long start = System.currentTimeMillis();
            if (waitFor <= 0L) {
                waitFor = Long.MAX_VALUE;
            }
            // The loop rechecks after spurious wakeups and ignored interrupts. The wait is always
            // positive because start is below waitFor.
            while ((count == 0) && (start < waitFor)) {
                try {
                    wait(waitFor - start);
                } catch (InterruptedException e) {
                }
                start = System.currentTimeMillis();
            }
            if (count == 0) {
                return null;
            }
            Object answer = buffer[this.start];
            if (remove) {
                buffer[this.start] = null;
                this.start++;
                this.start %= buffer.length;
                count--;
            }
            return answer;
        }

        synchronized void delete(Object obj) {
            // Removes only the first equal element, scanning oldest first, and shifts the later
            // ones back one slot. Without a match the queue is unchanged.
            for (int n = 0, i = start; n < count; n++, i = (i + 1) % buffer.length) {
                if (buffer[i].equals(obj)) {
                    end = (end + buffer.length - 1) % buffer.length;
                    while (i != end) {
                        buffer[i] = buffer[(i + 1) % buffer.length];
                        i = (i + 1) % buffer.length;
                    }
                    buffer[i] = null; /* not really necessary */
                    count--;
                    return;
                }
            }
        }
    }
}
