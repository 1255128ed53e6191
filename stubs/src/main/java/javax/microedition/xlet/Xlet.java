package javax.microedition.xlet;

/**
 * Stand-in (stubs/) for the Xlet API of the CDC profiles, which this machine's Java lacks: an
 * application that its runner initializes, starts, pauses and destroys.
 */
public interface Xlet {
    void initXlet(XletContext context) throws XletStateChangeException;

    void startXlet() throws XletStateChangeException;

    void pauseXlet();

    void destroyXlet(boolean unconditional) throws XletStateChangeException;
}
