package quicktime.std.clocks;

/**
 * Stand-in (stubs/) for QuickTime for Java's TimeRecord: a time value in units of a time scale
 * (units per second).
 */
public class TimeRecord {
    private final int scale;
    private final long value;

    public TimeRecord(int scale, long value) {
        this.scale = scale;
        this.value = value;
    }

    public int getScale() {
        return scale;
    }

    public long getValue() {
        return value;
    }
}
