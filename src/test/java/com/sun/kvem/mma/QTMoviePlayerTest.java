package com.sun.kvem.mma;

import static org.junit.Assert.assertEquals;

import com.sun.kvem.ScreenSpi;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The video player's rules: a movie larger than the display is fitted into it, frames map to
 * times (one frame a time-scale unit) and seeking is clamped to the movie, also while stopped.
 */
public class QTMoviePlayerTest {
    @Test
    public void fitsTheDisplayMapsFramesAndSeeksWhileStopped() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(352, 288, BufferedImage.TYPE_INT_RGB), "png", png);
        QTMoviePlayer player = new QTMoviePlayer();
        player.setScreen((ScreenSpi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {ScreenSpi.class}, (proxy, method, args) -> new Rectangle(0, 0, 176, 208)));
        player.init(png.toByteArray(), "image/png");

        assertEquals(352, player.getResourceWidth());
        assertEquals(new Rectangle(0, 0, 176, 144), player.getMovieBounds());
        assertEquals(300, player.mapTimeToFrame(500000));
        assertEquals(500000, player.mapFrameToTime(300));
        assertEquals(300, player.seek(300));
        assertEquals(500000, player.getMediaTime());
        // the still lasts a second: 600 units
        assertEquals(600, player.seek(5000));
        player.close();
    }

    @Test
    public void theSoundPlayersDurationIsInMicrosecondsLikeItsMediaTime() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        QTPlayer player = new QTPlayer();
        player.init(png.toByteArray(), "image/png");
        // the still lasts a second
        assertEquals(1000000, player.getDuration());
        player.close();
    }
}
