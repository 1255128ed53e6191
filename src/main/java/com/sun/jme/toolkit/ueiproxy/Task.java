/*
 * Base for long-running work: subclasses report whether they are finished, handle stopping, and
 * call notifyFinished to inform their single registered TaskListener.
 */
package com.sun.jme.toolkit.ueiproxy;

public abstract class Task {

    private TaskListener listener;

    protected Task() {
    }

    public abstract boolean isFinished();

    public abstract void stop();

    final synchronized void setListener(final TaskListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is read under the lock but called outside it.
     */
    protected final void notifyFinished() {
        final TaskListener listener;
        synchronized (this) {
            listener = this.listener;
        }
        if (listener != null) {
            listener.finished(this);
        }
    }
}
