/*
 * A rectangle with a fixed position; only resize changes its size.
 */
package quicktime.qd;

/**
 * Stand-in (stubs/) for QuickTime for Java's QDRect: a mutable rectangle (position and size).
 */
public class QDRect {
    private final int x;
    private final int y;
    private int width;
    private int height;

    public QDRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
