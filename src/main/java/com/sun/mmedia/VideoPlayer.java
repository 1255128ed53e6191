/*
 * Adds video to the player contract: an AWT ImageProducer supplies the frames, frame numbers map
 * to and from media time, and callers place and size the picture on a screen.
 */
package com.sun.mmedia;

import com.sun.kvem.ScreenSpi;

import java.awt.Rectangle;
import java.awt.image.ImageProducer;

public interface VideoPlayer extends Player {

    public ImageProducer getImageProducer();

    public int getResourceWidth();
    public int getResourceHeight();

    public long mapFrameToTime(int frame);
    public int mapTimeToFrame(long time);

    /**
     * Frame navigation can fail with MediaException, unlike the frame-time mapping methods.
     */
    public int skip(int frame) throws MediaException;
    public int seek(int frame) throws MediaException;

    public void setScreen(ScreenSpi s);
    public void setFullScreen(boolean screen);
    public boolean isFullScreen();

    public void setWidth(int w);
    public void setHeight(int h);

    public void setXLocation(int x);
    public void setYLocation(int y);
    public java.awt.Rectangle getMovieBounds();

}
