/*
 * Callback that receives a Task once that task reports it has finished.
 */
package com.sun.jme.toolkit.ueiproxy;

public interface TaskListener {

    public void finished(final Task task);
}
