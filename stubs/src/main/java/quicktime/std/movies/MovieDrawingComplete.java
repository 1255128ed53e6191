package quicktime.std.movies;

/**
 * Stand-in (stubs/) for QuickTime for Java's MovieDrawingComplete: called by the stand-in's Movie,
 * from its playback thread, each time the movie's current frame changes. The result is an error
 * code (0 for none); the stand-in ignores it.
 */
public interface MovieDrawingComplete {
    int execute(Movie movie);
}
