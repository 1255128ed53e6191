package com.sun.kvem.mma;

import com.sun.mmedia.MediaException;
import com.sun.mmedia.Player;

import org.apache.log4j.Logger;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.time.TaskAllMovies;
import quicktime.app.view.MoviePlayer;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.DataRef;
import quicktime.util.QTHandle;

/**
 * Wraps a QuickTime Movie and MoviePlayer. Media time is in microseconds, and the movie's own time
 * is in timeScale units.
 */
public class QTPlayer implements Player
{
    private final static Logger LOGGER = Logger.getLogger(QTPlayer.class);

    /* Correspond to the MoviePlayer class */
    private MoviePlayer pl;
    private Movie movie;

    /* Indicate the current media time */
    private long mediaTime;

    /* Default rate. Used by MoviePlayer */
    private long qtRate;
    /* Default volume. Used by MoviePlayer */
    private long volume;

    /**
     * Indicates whether or not the media is stopped.
     */
    private boolean isStopped = true;

    /**
     * QuickTime time-scale
     */
    private int timeScale;

    public QTPlayer()
    {
        // 100000 is the normal playback rate on the scale used by setRate.
        this.qtRate = 100000;
        this.mediaTime = 0;
    }

     public void init(byte[] media, String type) throws MediaException
    {
        initQT();

        DataRef ref;
        try {
            // The type is passed as the 'mime' data reference extension.
            ref = new DataRef(new QTHandle(media), 1835625829, type);

        }catch(QTException e){
            throw new MediaException(e);
        }

        init(ref);
    }

    /**
     * Users have to specify the media file or the stream.
     *
     * @param locator the location of the media file or stream.
     * @param type the content type
     * @exception MediaException
     */
    public void init(String locator, String type) throws MediaException
    {
        LOGGER.debug("QTPlayer.init() URL " + locator);

        initQT();

        DataRef ref;
        try
        {
            ref = new DataRef(locator);
        }
        catch (QTException e)
        {
            throw new MediaException(e);
        }
        init(ref);
    }

    private void init(DataRef ref) throws MediaException
    {
        try {
            LOGGER.debug("QTPlayer.init() DataRef");
            
            // newMovieActive | newMovieAsyncOK
            movie = Movie.fromDataRef(ref, 257);
            
            // Prerolls a movie (or a part of a movie). This loads the movie
            // into memory (as much as fits through the playThrough parameter)
            // making sure playback can start immediately.
            // This method expects a time in the units of the movie's current
            /// time base, and a play rate, expressed as a ratio of the normal
            // playback rate (for example, '1' is normal playback rate).
            movie.prePreroll(0, 1);
            // The movie is registered for QuickTime idle time before the MoviePlayer wraps it.
            movie.preroll(0, 1);
            

            /* Add the created movie to allow play it */
            TaskAllMovies.addMovieAndStart();

            pl = new MoviePlayer(movie);
            // QuickTime's 0-1 volume is kept as 0-100.
            volume = (long)(pl.getVolume()*100);

            // Cached once. Every later time conversion uses this value.
            timeScale = movie.getTimeScale();            
            LOGGER.debug("QTPlayer.init() done.");
            
        } catch (QTException e) {
            throw new MediaException(e);
        }
    }

    private void initQT() throws MediaException
    {
         // A session is opened only if none is open yet.
         if (!QTSession.isInitialized()) {

             /* Only one time is need to open a QuickTime session */
             try {
                 QTSession.open();
                } catch (QTException e) {
                    QTSession.close();
                    throw new MediaException(e);
                }
            }
    }

    public void start() throws MediaException
    {

        try {
            // Plays from the movie's current time and does not apply the saved mediaTime.
            movie.start();
        } catch (QTException e) {
            e.printStackTrace();
            throw new MediaException(e);
        }
        isStopped = false;
    }

    public void resume() throws MediaException
    {
        // While stopped this returns at once, since the saved time equals itself, and the movie
        // keeps the position it had when its rate went to 0.
        setMediaTime(mediaTime);

        try {
            // Resumes at the rate given to setRate.
            movie.setRate(qtRate / 100000.0f);
        } catch (QTException e) {
            e.printStackTrace();
            throw new MediaException(e);
        }
        isStopped = false;
    }

    public void stop() throws MediaException
    {
        if (!isStopped) {
            // This must be read before isStopped is set, otherwise getMediaTime would return the
            // old saved value. A repeated stop does nothing.
            mediaTime = getMediaTime();
            try {
                movie.setRate(0);
            } catch (QTException e) {
                throw new MediaException(e);
            }
            isStopped = true;
        }
    }

    public void close() throws MediaException
    {
        stop();
        TaskAllMovies.removeMovie();

	/* Failure to deactivate the movie is ignored. */
    try {
         movie.setActive(false);
        } catch (QTException e) {
            /* Do nothing */
        }

        movie = null;
        pl = null;
    }

    public void setMediaTime(long now) throws MediaException
    {
        // Only an unchanged time while stopped is skipped.
        if (isStopped && mediaTime == now){
            return;
        }

        mediaTime = now;

        try {
            // 2500000 microseconds at scale 600 gives 1500 units.
            int time = (int)((mediaTime/1000000f)*timeScale);
            movie.setTime(new TimeRecord(timeScale, time));
        } catch (QTException e) {
            throw new MediaException(e);
        }
    }

    public long getMediaTime() throws MediaException
    {
        if (isStopped) {
            // While stopped, the saved position is returned without querying the movie.
            return mediaTime;
        }

        long value;
        try {
            value = (long)((movie.getTime()/(float)timeScale) * 1000000f);
        } catch (QTException e) {
            throw new MediaException(e);
        }

        return value;
    }

    public long getDuration() throws MediaException
    {
        long val;
        try {
            val = (movie.getDuration());
            LOGGER.debug("QTPlayer: media duration = " + val);
        } catch (QTException e) {
            throw new MediaException(e);
        }

        if (val != 0) {
            // Returns microseconds, like media time. 6300 units at scale 600 gives 10500000. A
            // zero duration is reported as -1.
            val = (long)((val * 1000000)/ timeScale);
        } else {
            val = -1;
        }

        return val;
    }
    
    public void setRate(long rate) throws MediaException
    {
        /** Important: the QuickTime rate is expressed as a ratio of the normal playback rate: 
           so Rate = 100000 means play at normal rate. 
           Rate = 200000 is at 2x the normal rate, etc.*/
        try {
            // The rate is stored before QuickTime is called, so it is kept even if the call fails.
            // 150000 becomes 1.5.
            qtRate = rate;
            pl.setRate(qtRate / 100000.0f);
        } catch (QTException e) {
            throw new MediaException(e);
        }
    }

    public long getRate() throws MediaException
    {
        return qtRate;
    }

    /**
     * The volume is kept in the 0-100 range and scaled here to the
     * 0-1 range used by QuickTime.
     */
    public void setVolume(long level) throws MediaException
    {
        try {
            // The level is stored before the call, so getVolume reports it even if QuickTime
            // rejects it. 50 becomes 0.5.
            volume = level;
            pl.setVolume(volume / 100f);
        } catch (QTException e) {
            throw new MediaException(e);
        }
    }

    public long getVolume() throws MediaException
    {
        return volume;
    }

    public boolean isMuted() throws MediaException
    {
        try {
            return pl.isMuted();
        } catch (QTException e) {
            throw new MediaException(e);
        }
    }

    public void setMuted(boolean mute) throws MediaException
    {
        try {
            pl.setMuted(mute);
        } catch (quicktime.QTException e) {
            throw new MediaException(e);
        }
    }

    public boolean isStopped()
    {
        return isStopped;
    }

    protected MoviePlayer getMoviePlayer()
    {
        return pl;
    }

    protected Movie getMovie()
    {
        return movie;
    }
    
}
