package quicktime;

/**
 * Stand-in (stubs/) for QuickTime for Java's QTException: the checked error of every QuickTime
 * call. Here it carries a message that says what failed and where, and a negative error code
 * (-43 for data that cannot be read, -2048 for data that cannot be decoded).
 */
public class QTException extends Exception {
    private final int code;

    public QTException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int errorCode() {
        return code;
    }
}
