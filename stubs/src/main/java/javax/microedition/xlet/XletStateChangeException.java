package javax.microedition.xlet;

/**
 * Stand-in (stubs/): an Xlet refuses a change of its state.
 */
public class XletStateChangeException extends Exception {
    public XletStateChangeException() {
    }

    public XletStateChangeException(String message) {
        super(message);
    }
}
