package quicktime.util;

/**
 * Stand-in (stubs/) for QuickTime for Java's QTHandle: here simply the bytes it was made from.
 */
public class QTHandle {
    private final byte[] bytes;

    public QTHandle(byte[] bytes) {
        this.bytes = bytes;
    }

    /** The stand-in's own accessor, for DataRef. */
    public byte[] getBytes() {
        return bytes;
    }
}
