package quicktime.app.view;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import quicktime.QTException;
import quicktime.qd.QDRect;
import quicktime.std.movies.Movie;

/**
 * Stand-in (stubs/) for QuickTime for Java's MoviePlayer: wraps a movie with a volume (0 to 1,
 * default 1), a mute, a rate (forwarded to the movie) and display bounds (at first the movie's
 * box), which are the size its frames are produced at for QTImageProducer.
 */
public class MoviePlayer {
    private final Movie movie;
    private float volume = 1;
    private boolean muted;
    private QDRect bounds;
    private BufferedImage frame;
    private BufferedImage scaledFrame;

    public MoviePlayer(Movie movie) throws QTException {
        this.movie = movie;
        bounds = movie.getBox();
    }

    public synchronized float getVolume() {
        return volume;
    }

    public synchronized void setVolume(float volume) throws QTException {
        this.volume = Math.max(0, Math.min(1, volume));
        movie.setVolume(muted ? 0 : this.volume);
    }

    public synchronized boolean isMuted() throws QTException {
        return muted;
    }

    public synchronized void setMuted(boolean muted) throws QTException {
        this.muted = muted;
        movie.setVolume(muted ? 0 : volume);
    }

    public void setRate(float rate) throws QTException {
        movie.setRate(rate);
    }

    public synchronized QDRect getDisplayBounds() throws QTException {
        return new QDRect(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
    }

    public synchronized void setDisplayBounds(QDRect bounds) throws QTException {
        this.bounds = new QDRect(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
    }

    public QDRect getOriginalSize() throws QTException {
        return movie.getBox();
    }

    /** The movie's current frame at the display size, or null for sound (or an empty size). */
    synchronized BufferedImage frame() {
        BufferedImage current = movie.getCurrentFrame();
        if (current != frame || scaledFrame == null
                || scaledFrame.getWidth() != bounds.getWidth() || scaledFrame.getHeight() != bounds.getHeight()) {
            frame = current;
            scaledFrame = current == null ? null : scale(current, bounds.getWidth(), bounds.getHeight());
        }
        return scaledFrame;
    }

    /** The image at the given size (the image itself if it has that size), or null if empty. */
    static BufferedImage scale(BufferedImage image, int width, int height) {
        if (width <= 0 || height <= 0 || image.getWidth() == width && image.getHeight() == height) {
            return width > 0 && height > 0 ? image : null;
        }
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return scaled;
    }
}
