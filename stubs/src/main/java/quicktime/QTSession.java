package quicktime;

/**
 * Stand-in (stubs/) for QuickTime for Java's QTSession. Here a session is only a flag: open sets
 * it, close clears it.
 */
public final class QTSession {
    private static boolean initialized;

    private QTSession() {
    }

    public static synchronized void open() throws QTException {
        initialized = true;
    }

    public static synchronized void close() {
        initialized = false;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
