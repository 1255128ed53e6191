/*
 * Tracks the tasks handed to it and registers itself as each task's listener; when a task
 * finishes, it removes the task and relays the event to its own listeners. After stop, new tasks
 * are ignored and all current tasks are asked to stop.
 */
package com.sun.jme.toolkit.ueiproxy;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class TaskManager implements TaskListener {

    private final List<Task> tasks = new LinkedList<Task>();
    private final Set<TaskListener> listeners = new HashSet<TaskListener>();

    private boolean stopping;

    public void stop() {
        Task[] currentTasks;

        synchronized (this) {
            // Set under the lock, so no addTask can slip in between the flag and the snapshot.
            // task.stop runs outside the lock, because a stopping task may call back into
            // finished.
            stopping = true;

            currentTasks = getCurrentTasks();
        }
        for (final Task task : currentTasks) {
            task.stop();
        }
    }

    public synchronized void addTaskListener(final TaskListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeTaskListener(final TaskListener listener) {
        listeners.remove(listener);
    }

    public synchronized void addTask(final Task task) {
        // Tasks that are already finished, and tasks added after stop, are dropped without error;
        // getActiveTaskCount counts only accepted tasks not yet reported finished.
        if ((!task.isFinished()) && (!stopping)) {
            task.setListener(this);

            tasks.add(task);
        }
    }

    public synchronized int getActiveTaskCount() {
        return tasks.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sun.jme.toolkit.ueiproxy.TaskListener#finished(
     * com.sun.jme.toolkit.ueiproxy.Task)
     */
    public void finished(final Task task) {
        TaskListener[] currentListeners;

        // Detached first, so a repeated notifyFinished from the same task no longer reaches this
        // manager.
        task.setListener(null);

        synchronized (this) {
            tasks.remove(task);

            currentListeners = getCurrentListeners();
        }
        for (final TaskListener listener : currentListeners) {
            listener.finished(task);
        }
    }

    private TaskListener[] getCurrentListeners() {
        final TaskListener[] listeners = new TaskListener[this.listeners.size()];
        return this.listeners.toArray(listeners);
    }

    private Task[] getCurrentTasks() {
        final Task[] tasks = new Task[this.tasks.size()];
        return this.tasks.toArray(tasks);
    }
}
