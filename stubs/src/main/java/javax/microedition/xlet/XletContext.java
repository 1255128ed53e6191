package javax.microedition.xlet;

/**
 * Stand-in (stubs/): what an Xlet's runner gives it: its arguments and the way to tell the runner
 * that it paused or ended.
 */
public interface XletContext {
    /** The property of the Xlet's arguments (a String[]). */
    String ARGS = "javax.microedition.xlet.args";

    void notifyDestroyed();

    void notifyPaused();

    Object getXletProperty(String key);

    void resumeRequest();
}
