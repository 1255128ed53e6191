package quicktime.app.time;

/**
 * Stand-in (stubs/) for QuickTime for Java's TaskAllMovies. The stand-in's movies run on threads
 * of their own and need no idle time, so this only counts the movies added and not yet removed.
 */
public final class TaskAllMovies {
    private static int movies;

    private TaskAllMovies() {
    }

    public static synchronized void addMovieAndStart() {
        movies++;
    }

    public static synchronized void removeMovie() {
        if (movies > 0) {
            movies--;
        }
    }
}
