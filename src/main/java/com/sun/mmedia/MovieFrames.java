/*
 * Paints the current frames of registered media players onto a transparent surface layered over
 * the emulator screen, and encodes a player's frame on request. Each player maps to a frame image
 * built from its image producer and, when color keying is on, a mask cut from the device face
 * image. The surface is created on first use and attached to the screen component, so setScreen
 * and setScreenComponent must both be called before a player is added. Rotation and device-state
 * events resize the surface to the current face bounds, and a state change also swaps in the new
 * primary screen.
 */
package com.sun.mmedia;

import com.sun.kvem.AbstractEMDevice;
import com.sun.kvem.DeviceStateSpi;
import com.sun.kvem.EmulatorRotationListener;
import com.sun.kvem.EmulatorStateListener;
import com.sun.kvem.Orientation;
import com.sun.kvem.Screen;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.JComponent;

public class MovieFrames implements EmulatorRotationListener, EmulatorStateListener {

    private Screen screen;
    private JComponent moviePlayingSurface;
    private JComponent    screenComponent;
    /**
     * Single shared instance, created lazily by getInstance under the class lock.
     */
    private static MovieFrames instance;
    /**
     * Hashtable methods lock on the table itself; the painter holds that lock while iterating, so
     * adds and removals wait until a paint pass ends. Keys compare by player id.
     */
    private Map<MediaPlayer,MovieFrame> movieFramesMap;
    /**
     * Key color for masking, opaque black by default; its alpha byte is ignored when compared.
     */
    private int alphaColor = 0xFF000000;
    private boolean useColorKeying = false;
    private static final float DEFAULT_QUALITY = 100f;
    private static final String DEFAULT_IMAGE_TYPE = "jpeg";

    private class MovieFrame {

        private BufferedImage mask;
        private Image frame;

        MovieFrame(MediaPlayer player) {
            if (useColorKeying) {
                createMask(player);
            }
            // getMovieComponent creates and attaches the surface on first use, so the screen and
            // screen component must be set by now.
            frame = getMovieComponent().createImage(player.getImageProducer());
        }

        void createMask(MediaPlayer player) {
            BufferedImage screenImage = screen.getFaceImage();
            Rectangle movieBounds = player.getMovieBounds();
            // The mask is the part of the face image under the movie bounds, so its pixel
            // coordinates line up with the frame's; getSubimage throws when the bounds reach
            // outside the face image.
            mask = screenImage.getSubimage(movieBounds.x, 
                    movieBounds.y, 
                    movieBounds.width, 
                    movieBounds.height);
        }

        void setMask(BufferedImage mask) {
            this.mask = mask;
        }

        BufferedImage getMask() {
            return mask;
        }

        void setFrame(Image frame) {
            this.frame = frame;
        }
        Image getFrame() {
            return frame;
        }

        /**
         * Rebuilds only the mask, from the current movie bounds; the frame image is kept.
         */
        void updatePlayer(MediaPlayer player) {
            if (useColorKeying) {
                createMask(player);
            }
        }
    }

    private MovieFrames() {
        movieFramesMap = new Hashtable<MediaPlayer,MovieFrame>();
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public void setScreenComponent(JComponent screenComponent) {

        this.screenComponent = screenComponent;

        // Listeners are registered only for device components; for others no resizing happens on
        // rotation or state change.
        if (screenComponent instanceof AbstractEMDevice) {
        // screen rotation listeners
            ((AbstractEMDevice)screenComponent).addRotationListener(this);
        // device state listeners
            ((AbstractEMDevice)screenComponent).addStateListener(this);
        }
    }

    public static synchronized MovieFrames getInstance() {

        if (instance == null) {
            instance = new MovieFrames();
        }

        return instance;
    }

    public void addMediaPlayer(MediaPlayer player) {

        MovieFrame movieFrame = new MovieFrame(player);
        // Adding a player with an id already present replaces that id's earlier frame entry.
        movieFramesMap.put(player, movieFrame);
    }

    public void removeMediaPlayer(MediaPlayer player) {

        movieFramesMap.remove(player);
    }

    public void removeAllPlayers() {

        movieFramesMap.clear();
    }

    public void notifyRotationChanged(Orientation orientation) {
        // resize
        getMovieComponent().setBounds(screen.getCurrentFaceBounds());
    }

    public void notifyStateChanged(DeviceStateSpi ds) {

        // The new primary screen replaces the stored one before resizing, so masks built
        // afterwards read its face image.
        this.screen = (Screen)ds.getPrimaryScreen();
        
        // resize
        getMovieComponent().setBounds(screen.getCurrentFaceBounds());
    }

    private void setClippingArea(Graphics g, Rectangle clippingArea, Rectangle movieBounds) {

        // A null area leaves the graphics clip untouched.
        if(clippingArea == null) {
            return;
        }

        // Example: a clip of (10, 5, 100, 50) with the movie at (20, 30) becomes setClip(30, 35,
        // 100, 50) on the surface.
        int x = (int)(clippingArea.getX() + movieBounds.getX());
        int y = (int)(clippingArea.getY() + movieBounds.getY());
        int width = (int)clippingArea.getWidth();
        int height = (int)clippingArea.getHeight();

        g.setClip(x, y, width, height);
    }

    private void drawFrame(Graphics g, Image frame, MediaPlayer player, BufferedImage mask) {

        Rectangle movieBounds = player.getMovieBounds();
        Rectangle clippingArea = player.getClippingArea();
        // Saved and restored after drawing so one player's clip does not limit the next player's
        // frame.
        Shape previousClip = g.getClip();
        
        setClippingArea(g, clippingArea, movieBounds);

        // The frame is scaled to the movie bounds; the surface acts as image observer, so it
        // repaints as more image data arrives.
        g.drawImage(getFrame(frame, mask),
                (int)movieBounds.getX(), (int)movieBounds.getY(),
                (int)movieBounds.getWidth(), (int)movieBounds.getHeight(),
                getMovieComponent());
        g.setClip(previousClip);
    }

    private Image getFrame(Image frame, BufferedImage mask) {

        if (useColorKeying) {
            return makeTransparentImage(frame, mask, alphaColor);
        } else {
            return frame;
        }
    }

    private static Image makeTransparentImage(Image image, final BufferedImage mask,
            final int color) {

        RGBImageFilter RGBImageFilter = new RGBImageFilter() {
            // Forcing the alpha byte to opaque makes the comparison look only at RGB: with key
            // color 0x00FF00 the marker is 0xFF00FF00, so where the mask is pure green the frame
            // pixel is kept and elsewhere it turns transparent.
            int markerRGB = color | 0xFF000000;
            public final int filterRGB(int x, int y, int rgb) {
                if ((mask.getRGB(x, y) | 0xFF000000) == markerRGB) {
                    // mask matches the key color: pixel stays as it is
                    return rgb;
                } else {
                    // clear the alpha channel: pixel becomes transparent
                    return 0xFFFFFF & rgb;
                }
            }
        };

        FilteredImageSource imageProducer = new FilteredImageSource(
                image.getSource(), RGBImageFilter);
        // A new filtered image is made on every call, so with keying on each paint of each player
        // builds a fresh copy.
        return Toolkit.getDefaultToolkit().createImage(imageProducer);
    }

    public void updatePlayer(MediaPlayer player) {
        // The player must have been added first; otherwise get returns null and this throws
        // NullPointerException.
        movieFramesMap.get(player).updatePlayer(player);
    }

    private JComponent getMovieComponent() {

        if (moviePlayingSurface == null) {
            moviePlayingSurface = new MoviePlayingSurface();
            // Index 0 puts the surface in front of the screen component's other children in Swing
            // painting order.
            screenComponent.add(moviePlayingSurface, 0);
            moviePlayingSurface.setBounds(screen.getCurrentFaceBounds());
        }
        return moviePlayingSurface;
    }

    private class MoviePlayingSurface extends JComponent {

        public MoviePlayingSurface() {
            // Non-opaque so the screen shows through wherever no frame is drawn.
            setOpaque(false);
            setDoubleBuffered(true);
        }

        public void paintComponent(Graphics g) {

            // Nothing is drawn while the media bridge reports video paused or no player is
            // registered.
            if (MediaBridge.isVideoPaused() || movieFramesMap.size() <= 0) {
                return;
            }
            synchronized (movieFramesMap) {
                for (MediaPlayer player : movieFramesMap.keySet()) {
                    if (!player.isVisible()) {
                        continue;
                    }
                    MovieFrame movieFrame = movieFramesMap.get(player);
                    drawFrame(g, movieFrame.getFrame(), player, movieFrame.getMask());
                }
            }
        }
    }

    public void hide() {
        // Both hide and show keep the current key color and only toggle the surface.
        setVideoAlpha(false, alphaColor);
    }

    public void show() {
        setVideoAlpha(true, alphaColor);
    }


    public void setVideoAlpha(boolean enabled, int alphaColor) {
        // The key color is stored even when disabling; on enable with keying on, every mask is
        // rebuilt from the current face image.
        this.alphaColor = alphaColor;

        getMovieComponent().setVisible(enabled);
        if (enabled && useColorKeying) {
            createMasks();
        }
    }

    private void createMasks() {
        for(MediaPlayer player : this.movieFramesMap.keySet()) {
            movieFramesMap.get(player).createMask(player);
        }
    }

    /**
     * Captures the current frame of the given player as an encoded image.
     *
     * @param player the player whose frame is captured
     * @param format parameter string such as "encoding=jpeg&quality=X"
     * @return InputStream containing the encoded image
     */
    public InputStream getImageAsStream(MediaPlayer player, String format) throws IOException {
        // The buffer is sized to the movie bounds and starts black, so if no frame is registered
        // for the player a black image is encoded.
        final BufferedImage bufImage = new BufferedImage((int) player.getMovieBounds().getWidth(),
                (int)player.getMovieBounds().getHeight(),
                BufferedImage.TYPE_INT_RGB);
        final MovieFrame movieFrame = movieFramesMap.get(player);
        if (movieFrame != null) {
            final Image movieImage = movieFrame.getFrame();
            Graphics imgGraphics = bufImage.getGraphics();
            // Drawn unscaled at the origin, so a frame larger than the movie bounds is cropped.
            imgGraphics.drawImage(movieImage, 0, 0, null);
            imgGraphics.dispose();
        }
        return encodeImage(bufImage, format);
    }


    private InputStream encodeImage(BufferedImage image, String format) {
        // Get the ImageIO writer and its parameters
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(getImageType(format));
        // next throws NoSuchElementException when ImageIO has no writer for the requested
        // encoding.
        ImageWriter writer = writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Quality arrives on a 0 to 100 scale: "quality=75" gives the writer 0.75, and the default
        // 100 gives 1.0.
        param.setCompressionQuality(getCompressionQuality(format) / 100.0f);
        
        // Grab output data in memory
        ByteArrayOutputStream encodedStream = new ByteArrayOutputStream();
        MemoryCacheImageOutputStream imageStream = new MemoryCacheImageOutputStream(encodedStream);
        writer.setOutput(imageStream);
        IIOImage iioImg = new IIOImage(image, null, null);
        try {
            // A write failure is caught here, and the returned stream then holds only the bytes
            // written before it.
            writer.write(null, iioImg, param);
        } catch (IOException e) {
        } finally {
            try {
                imageStream.close();
            } catch (IOException e) {
            }
            // The writer is disposed whether or not writing succeeded.
            writer.dispose();
        }
        java.io.InputStream retValue = new ByteArrayInputStream(encodedStream.toByteArray());
        return retValue;
    }
    
    private String getImageType(String format) {
        String imageType = parseParameter(format, "encoding");
        return (imageType == null ? DEFAULT_IMAGE_TYPE : imageType);
    }
    
    private float getCompressionQuality(String format) {
        String quality = parseParameter(format, "quality");
        // A value that is not a number makes parseFloat throw NumberFormatException.
        return (quality == null ? DEFAULT_QUALITY : Float.parseFloat(quality));
    }

    /**
     * Example: for "encoding=png&quality=80" and name "quality", the name is found at 13, '=' at
     * 20, and with no later '&' the value runs to the end, giving "80". The name is matched as a
     * plain substring anywhere in the string, and null is returned when it or a following '=' is
     * absent.
     */
    private String parseParameter(String mediaString, String paramName) {
        String retValue = null;
        
        int idx = mediaString.indexOf(paramName);
        if (idx != -1) {
            idx  = mediaString.indexOf("=", idx);
            if (idx != -1) {
                int start = idx + 1;
                int end = mediaString.indexOf("&", start);
                if (end == -1) {
                    end = mediaString.length();
                }
                retValue = mediaString.substring(start, end);
            }
        }
        return retValue;
    }
}
