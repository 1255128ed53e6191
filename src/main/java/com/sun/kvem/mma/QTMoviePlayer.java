/*
 * Adds video output to the QuickTime player. After either init path loads the movie, initMovie
 * waits until the movie box has a width, shrinks the display bounds to fit the device screen and
 * stores that size as the movie bounds. start builds an image producer once, sized from
 * getMovieBounds, and hooks it to the movie's drawing-complete callback so each drawn frame
 * reaches its consumers; close removes the hook. Frame methods convert between frame numbers and
 * microsecond media times using the movie time scale. setScreen must be called before init or
 * full-screen use, because both read the screen's display bounds.
 */
package com.sun.kvem.mma;

import com.sun.kvem.ScreenSpi;
import com.sun.mmedia.MediaException;
import com.sun.mmedia.VideoPlayer;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.ImageProducer;

import org.apache.log4j.Logger;

import quicktime.QTException;
import quicktime.app.view.QTImageProducer;
import quicktime.qd.QDRect;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieDrawingComplete;

public class QTMoviePlayer extends QTPlayer implements VideoPlayer
{
    private final static Logger LOGGER = Logger.getLogger(QTMoviePlayer.class);
    private QTImageProducer imgProducer;
    private ScreenSpi screen;
    /**
     * Chooses which rectangle getMovieBounds returns; setFullScreen makes it true only once
     * fullScreenBounds exists.
     */
    private boolean fullScreen;
    /**
     * Windowed bounds, sized by initMovie and changed by the setters only while not in full
     * screen.
     */
    private Rectangle movieBounds = new Rectangle();
    /**
     * Computed on the first setFullScreen call that finds display bounds, then reused.
     */
    private Rectangle fullScreenBounds;
    

    public QTMoviePlayer()
    {
        fullScreen = false;
    }

    public void init(byte[] data, String type) throws MediaException
    {
        super.init(data, type);

        // Runs after super.init, because the size it polls for belongs to the movie created there.
        initMovie();
    }

    public void init(String locator, String type) throws MediaException
    {
        super.init(locator, type);

        initMovie();
    }
    
    public void setScreen(ScreenSpi screen)
    {
        this.screen = screen;
    }

    /**
     * The screen that current application will use takes only part
     * of the whole screen, so some movies will be placed in incorrect
     * location without this method.
     */
    private void fitMovieInScreen(QDRect movieBounds)
    {
        // Get the current screen size.
        Rectangle screenBound = screen.getDisplayBoundsInFace();
        
        // Movie dimension.
        int movieWidth = movieBounds.getWidth();
        int movieHeight = movieBounds.getHeight();
        
        // Compute the width and height ratio.
        float ratioX = (float)movieWidth / screenBound.width;
        float ratioY = (float)movieHeight / screenBound.height;
        
        // If width or height is wider than the screen.
        if (ratioX > 1 || ratioY > 1)
        {
            // Scales by the larger ratio so both sides fit and the aspect is kept: a 352x288 movie
            // on a 176x208 screen has ratios 2.0 and about 1.38, giving 176x144.
            if (ratioX > ratioY)
            {
                movieWidth = screenBound.width;
                movieHeight = (int)(movieHeight / ratioX);
            }
            else
            {
                movieWidth = (int)(movieWidth / ratioY);
                movieHeight = screenBound.height;
            }

            // Resizes the caller's QDRect in place, and initMovie then applies it with
            // setDisplayBounds; movies that already fit keep their size and are never enlarged.
            movieBounds.resize(movieWidth, movieHeight);
        }
    }

    private void initMovie() throws MediaException
    {
        // number of retries to get the movie expected width
        int nRetries = 100;

        QDRect rect;
        try
        {
            LOGGER.debug("QTMoviePlayer.initMovie()");
            
            Movie movie = getMovie();
            // Loading may still be in progress, so the width can be zero at first; each pass gives
            // the movie processing time and sleeps 200 ms, for at most 100 passes.
            while (movie.getBox().getWidth() == 0 && nRetries-- > 0)
            {
                movie.task(200);

                // wait before checking the movie size again
                try { Thread.sleep(200); } catch (InterruptedException exc) {}
            }
            // nRetries only reaches -1 when the decrement ran at 0, meaning every pass ended with
            // the width still zero.
            if (nRetries < 0)
            {
                throw new MediaException("Can't retrieve movie header");
            }
            
            rect = getMoviePlayer().getDisplayBounds();
            
            // Fit the movie into the shared screen.
            fitMovieInScreen(rect);
            
            getMoviePlayer().setDisplayBounds(rect);
        }
        catch (QTException e)
        {
            throw new MediaException(e);
        }
        // Writes into whichever rectangle getMovieBounds returns, which is movieBounds unless full
        // screen was already enabled.
        getMovieBounds().setSize(rect.getWidth(), rect.getHeight());
        
        LOGGER.debug("QTMoviePlayer.initMovie() finished successfully");
    }

    private void setDrawingCompleteHook(final QTImageProducer producer) throws QTException
    {
        // Every completed drawing pushes the new frame to the producer's consumers; a QuickTime
        // failure is returned as its error code instead of being thrown.
        getMovie().setDrawingCompleteProc(0, new MovieDrawingComplete() {
                public int execute(Movie movie)
                {
                    try {
                        producer.updateConsumers(null);
                    }
                    catch (QTException e) {
                        return e.errorCode();
                    }
                    return 0;
                }
            });
    }

    private QTImageProducer createImageProducer() throws QTException
    {
        // The size is read when the producer is built, so later bound changes or switches to full
        // screen don't resize it.
        return new QTImageProducer(getMoviePlayer(),
             new Dimension(this.getMovieBounds().width, this.getMovieBounds().height));
    }
    
    private boolean validateBounds()
    {
        return (getMovieBounds().width > 0 && getMovieBounds().height > 0);
    }

    public void start() throws MediaException
    {
        // Built once and only for non-zero bounds; otherwise getImageProducer keeps returning
        // null.
        if (imgProducer == null && validateBounds())
        {
            try {
                imgProducer = createImageProducer();
                setDrawingCompleteHook(imgProducer);
            } catch (QTException e) {
                throw new MediaException(e);
            }
        }
        super.start();
    }

    public void close() throws MediaException
    {
        try {
            // Removes the hook before super.close drops the movie, so no callback can reach the
            // producer afterwards.
            getMovie().removeDrawingCompleteProc();
        } catch (QTException e) {
            throw new MediaException(e);
        }
        super.close();
    }

    public ImageProducer getImageProducer()
    {
        return imgProducer;
    }

    public int getResourceWidth()
    {
        try
        {
            // -1 reports that the size couldn't be read.
            return getMoviePlayer().getOriginalSize().getWidth();
        }
        catch (QTException e)
        {
            return -1;
        }
    }

    public int getResourceHeight()
    {
        try {
            return getMoviePlayer().getOriginalSize().getHeight();
        } catch (QTException e) {
            return -1;
        }
    }

    public long mapFrameToTime(int frameNumber)
    {
        try {
            // Counts one frame as one time-scale unit: frame 30 at scale 600 gives 1000000*30/600
            // = 50000 microseconds; negative frames give -1.
            return frameNumber < 0 ? -1 :
                (long) ((1000000f * frameNumber) / getMovie().getTimeScale());
        } catch (QTException e) {
            return -1;
        }
    }

    public int mapTimeToFrame(long time)
    {
        try {
            // Inverse of mapFrameToTime: 50000 microseconds at scale 600 gives round(0.05*600) =
            // 30; negative times map to frame 0.
            return time < 0 ? 0 :
                Math.round((time / 1000000f) * getMovie().getTimeScale());
        } catch (QTException e) {
            return -1;
        }
    }

    public int skip(int frames) throws MediaException
    {
        long time = getMediaTime();
        // Returns the frames actually moved after seek clamps the target: at frame 30, skipping
        // -50 seeks to 0 and returns -30.
        return seek(mapTimeToFrame(time) + frames) - mapTimeToFrame(time);
    }
    
    private long getMovieDuration() throws QTException
    {
        Movie movie = getMovie();
        // The duration is in whole seconds, with the fraction truncated, whatever the current
        // rate. 6300 units at scale 600 gives 10.
        return (long)(((float)movie.getDuration())/movie.getTimeScale());
    }
    
    private int validateFrameNumber(int frameNumber) throws QTException
    {
        // The duration is truncated to whole seconds first, so 6300 units at scale 600 gives 10 s
        // and a last frame of 6000.
        int totalNumFrames = mapTimeToFrame(getMovieDuration()*1000000);
        
        if (frameNumber > totalNumFrames)
        {
            frameNumber = totalNumFrames;
        }
        else if (frameNumber < 0)
        {
            frameNumber = 0;
        }
        
        return frameNumber;
    }

    public int seek(int frameNumber) throws MediaException
    {
        try{
            // Clamps to 0..last frame before converting, and the clamped number is what seek
            // returns.
            frameNumber = validateFrameNumber(frameNumber);
            setMediaTime(mapFrameToTime(frameNumber));
            return frameNumber;
        }catch(QTException e){
            throw new MediaException(e);
        }
    }

    public void setFullScreen(boolean fullScreen)
    {
        if (fullScreenBounds == null)
        {
            setFullScreenBounds();
        }
        // Stays off when no bounds could be computed, and the next call tries again.
        this.fullScreen = fullScreen && fullScreenBounds != null;
    }

    public boolean isFullScreen()
    {
        return fullScreen;
    }
    
    public Rectangle getMovieBounds()
    {
        // Returns the live rectangle itself, so callers that change it change the player's bounds.
        return fullScreen? fullScreenBounds: movieBounds;
    }
    
    private void setFullScreenBounds()
    {
        // Get the current display bounds.
        QDRect rect = getVideoRect();
        // Leaves fullScreenBounds null, which keeps full screen disabled.
        if (rect == null)
        {
            return;
        }
        
        Rectangle currentDisplay = screen.getDisplayBoundsInFace();
        
        // Take care of video playing.
        int heightDiff = currentDisplay.height - rect.getHeight();
        int widthDiff = currentDisplay.width - rect.getWidth();
        
        int pHeight = 0;
        int pWidth = 0;
        int x = 0;
        int y = 0;

        // The image fills the axis that limits its scale and is centred on the other. A 320x240
        // display with 176x144 video gives 293x240 at x=13.
        if ((long)currentDisplay.width * rect.getHeight() > (long)currentDisplay.height * rect.getWidth())
        {
            pHeight = currentDisplay.height;
            // Integer division truncates, so the scaled side can fall one pixel short.
            pWidth = currentDisplay.height * rect.getWidth()/rect.getHeight();
            x = (currentDisplay.width - pWidth)/2;
        }
        else
        {
            pHeight = currentDisplay.width * rect.getHeight()/rect.getWidth();
            pWidth = currentDisplay.width;
            y = (currentDisplay.height - pHeight)/2;
        }
        fullScreenBounds = new Rectangle();
        fullScreenBounds.setLocation(x, y);
        fullScreenBounds.setSize(pWidth, pHeight);
    }

    /**
     *  Returns the movie's display bounds rectangle, or null if it
     *  can't be retrieved.
     */
    private QDRect getVideoRect()
    {
        try
        {
            return getMoviePlayer().getDisplayBounds();
        }
        catch (QTException qte)
        {
            qte.printStackTrace();
            return null;
        }
    }

    /**
     *  Sets the movie's display bounds rectangle.
     */
    private void setVideoRect(QDRect videoRect)
    {
        try
        {
            getMoviePlayer().setDisplayBounds(videoRect);
        }
        catch (QTException qte)
        {
            qte.printStackTrace();
        }
    }

    public void setWidth(int width)
    {
        // Ignored in full screen; it changes only the stored rectangle, not the display bounds or
        // an image producer that already exists.
        if ( ! fullScreen)
        {
            movieBounds.setSize(width, movieBounds.height);
        }
    }

    public void setHeight(int height)
    {
        if ( ! fullScreen)
        {
            movieBounds.setSize(movieBounds.width, height);
        }
    }

    public void setXLocation(int x)
    {
        if ( ! fullScreen)
        {
            movieBounds.setLocation(x, movieBounds.y);
        }
    }

    public void setYLocation(int y)
    {
        if ( ! fullScreen)
        {
            movieBounds.setLocation(movieBounds.x, y);
        }
    }

}
