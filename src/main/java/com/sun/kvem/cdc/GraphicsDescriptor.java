/*
 * Bridges drawing requests to a Java2D Graphics2D that paints onto an emulated screen's face
 * image. Each instance wraps an ImageDescriptor and a graphics context. That context is translated
 * to the descriptor's origin and clipped to its width and height. The static methods keep
 * instances in GraphicsBridge.map under integer IDs from nextID, so callers refer to them by
 * number. On the pixel-level paths every color goes through the screen's filter before drawing.
 * Whole-frame buffers pass through frameBuffer and RGB arrays through a temporary image. Encoded
 * PNG, GIF, WBMP or JPEG bytes are decoded, filtered and registered as new ImageDescriptor
 * entries.
 */
package com.sun.kvem.cdc;

import com.sun.kvem.Device;
import com.sun.kvem.Orientation;
import com.sun.kvem.png.PNGImageReaderSpi;
import com.sun.kvem.wbmp.WBMPImageReaderSpi;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import org.apache.log4j.Logger;

public class GraphicsDescriptor {

    public static final Logger LOGGER = Logger.getLogger(GraphicsDescriptor.class);

    private ImageDescriptor imageDescriptor;
    private Graphics2D graphics;
    /**
     * Counter for graphics IDs, read and incremented only through the synchronized nextID()
     * method, so IDs start at 0 and rise by one for each create or cloneID call.
     */
    static int nextID = 0;
    /**
     * ARGB buffer the size of the descriptor, allocated only by create(); instances built by the
     * other constructors leave it null, so drawRgb16 and drawRgb32 need create() to have run
     * first.
     */
    private BufferedImage frameBuffer;
    /**
     * Shared by loadImageForScreen and prepareImage, which always use tracker ID 0 for the image
     * being loaded.
     */
    static MediaTracker tracker;
    private static PNGProcessor PNGp = new PNGProcessor();
    private static JPEGProcessor JPEGp = new JPEGProcessor();
    public boolean fullScreen;
    public static final String DPI_X = "screen.dpi.x";
    public static final String DPI_Y = "screen.dpi.y";

    /**
     * Each row is a six-byte header signature; createImageFromDataForDisplay accepts data that
     * starts with either row.
     */
    private static byte[][] gifPrefix = {{71, 73, 70, 56, 57,  97}, //GIF89a
                            {71, 73, 70, 56, 55, 97}};//GIF87a

    /**
     * A single zero first byte is the only test used to treat data as WBMP, and it is checked
     * last, after PNG, JPEG and GIF.
     */
    private static byte[] wbmpPrefix = {0};

    /*
     * The table of decoded image format.
     */
    private enum ImageFormat
    {
        PNG,
        JPEG,
        GIF,
        WBMP
    }

    /**
     * Entering full-screen mode only forwards the flag; the screen face is redrawn only when
     * leaving it.
     */
    public void setFullScreenMode(boolean flag) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Grabbed fullscreen mode: %s", flag ? "on" : "off"));
        }
        fullScreen = flag;
        imageDescriptor.screen.setFullScreenMode(flag);
        if (!fullScreen) {
            imageDescriptor.screen.updateFace();
        }
    }

    public GraphicsDescriptor() {
    }

    public void setImageDescriptor(ImageDescriptor imageDescriptor) {
        this.imageDescriptor = imageDescriptor;
    }

    /**
     * Bean-style setup: setImageDescriptor must be called first, since init dereferences
     * imageDescriptor.screen.
     */
    public void create() {
        this.init(imageDescriptor);
        frameBuffer = new BufferedImage(
            imageDescriptor.width, imageDescriptor.height, BufferedImage.TYPE_INT_ARGB);
    }

    GraphicsDescriptor(ImageDescriptor imageDescriptor) {
        this.init(imageDescriptor);
    }

    /**
     * Translating before clipping makes the clip and every later drawing coordinate relative to
     * the descriptor's origin, so (0,0) maps to (imageDescriptor.x, imageDescriptor.y) on the
     * screen graphics.
     */
    private void init(ImageDescriptor imageDescriptor) {
        this.imageDescriptor = imageDescriptor;
        this.graphics        = imageDescriptor.screen.getGraphics();

        graphics.translate(imageDescriptor.x, imageDescriptor.y);
        setClip(0, 0, imageDescriptor.width, imageDescriptor.height);
    }

    GraphicsDescriptor(GraphicsDescriptor gd) {
        this.imageDescriptor = gd.imageDescriptor;
        // The copy gets its own Graphics2D from create(), inheriting the source's transform, clip,
        // color and font, so later changes on either leave the other alone; frameBuffer is not
        // copied and stays null.
        this.graphics        = (Graphics2D)gd.graphics.create();
    }

    /**
     * Intersects the requested rectangle with (0, 0, width, height) of the descriptor. Example
     * with a width of 10: x=-5 and width=20 give x1=0 and x2=min(15,10)=10, so the clip is 10
     * wide.
     */
    private void setClip(int x, int y, int width, int height) {
        int x1 = Math.max(x, 0);
        int y1 = Math.max(y, 0);
        int x2 = Math.min(x + width, imageDescriptor.width);
        int y2 = Math.min(y + height, imageDescriptor.height);
        graphics.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    public Graphics2D getGraphics() {
        return this.graphics;
    }

    private void dispose() {
        this.graphics.dispose();
    }

    /**
     * Disposes the graphics context and drops its ID, so a later lookup of the same ID in
     * GraphicsBridge.map returns null.
     */
    public static synchronized void dispose(Integer id) {
        GraphicsBridge.map.get(id).dispose();
        GraphicsBridge.map.remove(id);
    }

    /**
     * Builds a graphics context over the image registered under srcID and stores it under a fresh
     * ID, which the other static methods take as their first argument.
     */
    public static synchronized Integer create(Integer srcID) {
        ImageDescriptor imageDescriptor = ImageDescriptor.map.get(srcID);
        GraphicsDescriptor graphicsDescriptor =
				new GraphicsDescriptor(imageDescriptor);
        Integer id = nextID();
        GraphicsBridge.map.put(id, graphicsDescriptor);
        return id;
    }

    /**
     * Colors set by ID pass through the screen's filter first, so the color actually used for
     * drawing can differ from rgb; setBackground does the same.
     */
    public static synchronized void setForeground(Integer id, int rgb) {
        GraphicsDescriptor graphicsDescriptor =
                        GraphicsBridge.map.get(id);
        graphicsDescriptor.getGraphics().setColor(new Color(
                graphicsDescriptor.imageDescriptor.screen.getFilter().
                        filterRGB(rgb)));
    }

    public static synchronized void setBackground(Integer id, int rgb) {
        GraphicsDescriptor graphicsDescriptor =
                        GraphicsBridge.map.get(id);
        graphicsDescriptor.getGraphics().setBackground(new Color(
                graphicsDescriptor.imageDescriptor.screen.getFilter().
                        filterRGB(rgb)));
    }

    public static synchronized void setFont(Integer graphics, Integer font) {
        GraphicsDescriptor graphicsDescriptor =
                        GraphicsBridge.map.get(graphics);
        graphicsDescriptor.getGraphics().setFont(
                            FontDescriptor.getFont(font));
    }

    public static synchronized void setClip(Integer id, int x, int y, int width, int height) {
        GraphicsDescriptor graphicsDescriptor =
                        GraphicsBridge.map.get(id);
        graphicsDescriptor.setClip(x, y, width, height);
    }

    static synchronized int nextID() {
        return nextID++;
    }

    /**
     * Registers an independent copy of an existing context, so state changes on the clone leave
     * the original untouched.
     */
    public static Integer cloneID(Integer id) {
        Integer res = new Integer(nextID());
        GraphicsDescriptor graphicsDescriptor =
                new GraphicsDescriptor(GraphicsBridge.map.get(id));
        GraphicsBridge.map.put(res, graphicsDescriptor);
        return res;
    }

    void setGraphics(Graphics2D graphics) {
        this.graphics = graphics;
    }

    /**
     * The filter writes the converted pixels straight into frameBuffer's backing int array, in
     * rows imageDescriptor.width wide, and the whole buffer is then drawn at (0,0).
     * AlphaComposite.Src makes those pixels replace the screen contents instead of blending with
     * them, and the previous composite is restored afterwards.
     */
    void drawRgb16(ByteBuffer data) {
        Graphics2D g = this.getGraphics();
        Composite saveComposite = g.getComposite();
        g.setComposite(AlphaComposite.Src);
        int buf[] = ((DataBufferInt) frameBuffer.getRaster().getDataBuffer()).getData();
        byte[] d = data.array();
        imageDescriptor.screen.getFilter().filterPixelsToDestination16(
                d, data.remaining(), buf, imageDescriptor.width);
        g.drawImage(frameBuffer, 0, 0, GraphicsBridge.screenComponent);
        g.setComposite(saveComposite);
    }

    /**
     * Same path as drawRgb16 but for 32-bit source pixels; only the filter call differs.
     */
    void drawRgb32(ByteBuffer data) {
        Graphics2D g = this.getGraphics();
        Composite saveComposite = g.getComposite();
        g.setComposite(AlphaComposite.Src);
        int buf[] = ((DataBufferInt) frameBuffer.getRaster().getDataBuffer()).getData();
        byte[] d = data.array();
         imageDescriptor.screen.getFilter().filterPixelsToDestination32(
                 d, data.remaining(), buf, imageDescriptor.width);
        g.drawImage(frameBuffer, 0, 0, GraphicsBridge.screenComponent);
        g.setComposite(saveComposite);
    }

    void screenRotated(Orientation orientation) {
        imageDescriptor.screen.notifyScreenRotated(orientation);
    }

    void refresh(int x, int y, int w, int h) {
        imageDescriptor.screen.update(x, y, w, h);
    }

    /**
     * When processAlpha is false, every element of data has its alpha byte forced to 0xff in
     * place, in the caller's array, and Src compositing is used, so the pixels draw opaque. Each
     * element is then filtered into a new array of the same length, and setRGB reads w by h pixels
     * from it, starting at offset with the given stride.
     */
    void drawRGB(int[] data, int offset, int stride, int x, int y, int w, int h, boolean processAlpha)
    {
    	BufferedImage imageTemp;
        Graphics2D g = this.getGraphics();
    	imageTemp = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Composite saveComposite = g.getComposite();
        if (!processAlpha) {
            g.setComposite(AlphaComposite.Src);
            int i = 0;
            while (i < data.length) {
                data[i++] |= 0xff000000;
            }
        }
        int[] dstData = new int[data.length];
        for (int i=0; i<dstData.length; i++){
            dstData[i] =
                    this.imageDescriptor.screen.getFilter().
                            filterRGB(data[i]);
	    }
    	imageTemp.setRGB(0, 0, w, h, dstData, offset, stride);
        g.drawImage(imageTemp, x, y,GraphicsBridge.screenComponent );
        g.setComposite(saveComposite);
    }

    /**
     * A zero-size outline is drawn as a one-pixel line at (x,y). Negative arc sizes are clamped to
     * 0, giving square corners, and the drawing holds the screen's lock.
     */
    void drawRect(int x, int y, int w, int h, boolean fill, int arcWidth, int arcHeight) {
        Graphics2D g = this.getGraphics();
        if (!fill && w == 0 && h == 0) {
            g.drawLine(x, y, x, y);
        } else {
            arcWidth = Math.max(arcWidth, 0);
            arcHeight = Math.max(arcHeight, 0);
            synchronized (this.imageDescriptor.screen) {

                if (fill) {
                    g.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
                } else {
                    g.drawRoundRect(x, y, w, h, arcWidth, arcHeight);
                }
            }
        }
    }

    /**
     * Intersects the source image's rectangle, placed at (x,y), with the current clip, then maps
     * the result back into source coordinates offset by imd.x and imd.y. Example: clip
     * (0,0,100,100), x=-10, imd.x=5, imd.width=30 gives x1=0, sx1=5+0+10=15, x2=min(100,20)=20 and
     * sx2=35, so source columns 15 to 35 land on 0 to 20. Transparent source pixels are painted in
     * the filtered transparent color.
     */
    void drawImage(Integer srcId, int x, int y, int transparent) {
        Graphics2D g = this.getGraphics();
        ImageDescriptor imd = ImageDescriptor.map.get(srcId);
        Rectangle clip = g.getClipBounds();
        int x1 = Math.max(clip.x, x);
        int sx1 = imd.x + x1 - x;

        int x2 = Math.min(clip.x + clip.width, x + imd.width);
        int sx2 = imd.x + x2 - x;

        int y1 = Math.max(clip.y, y);
        int sy1 = imd.y + y1 - y;

        int y2 = Math.min(clip.y + clip.height, y + imd.height);
        int sy2 = imd.y + y2 - y;


        Color transparentColor = new Color(this.imageDescriptor.screen.getFilter().
                        filterRGB(transparent));
        g.drawImage(imd.image, x1, y1, x2, y2,
                 sx1, sy1, sx2, sy2, transparentColor,
                 GraphicsBridge.screenComponent);
    }

    /**
     * The srcx/srcy corners are passed as the destination rectangle on this graphics. The
     * dstx/dsty corners, shifted by the image's x and y, select the source rectangle of the image
     * registered under dstId, and Graphics.drawImage scales between the two.
     */
    void drawImageScaled(int srcx1, int srcy1, int srcx2, int srcy2, Integer dstId, int dstx1, int dsty1, int dstx2, int dsty2, int transparent) {
        Graphics2D g = this.getGraphics();
        ImageDescriptor imd = ImageDescriptor.map.get(dstId);
        Color transparentColor = new Color(this.imageDescriptor.screen.getFilter().
                        filterRGB(transparent));
        g.drawImage(imd.image, srcx1, srcy1, srcx2, srcy2,
                 imd.x+dstx1, imd.y+dsty1, imd.x+dstx2, imd.y+dsty2, transparentColor,
                 GraphicsBridge.screenComponent);
    }

    /**
     * Returns {width, height, height, 0xFFFFFF color mask, 24 bits, mode, 256 colors}. mode has a
     * bit a flag: 1 color, 2 and 4 touch, 8 double buffer.
     */
    int[] getScreenParams() {
        // Example: a color touch screen with double buffering gives 1|2|4|8 = 15, while a
        // monochrome non-touch screen with screenDoubleBuffer set false gives 0; the property
        // defaults to true.
        int mode = 0;
        boolean touch = imageDescriptor.screen.isTouch();
        mode |= ((imageDescriptor.screen.isColor()) ? 1 : 0);
        mode |= (touch ? 2 : 0);
        mode |= (touch ? 4 : 0);
        mode |= (Device.getBooleanProperty("screenDoubleBuffer", true) ? 8 : 0);

        /* color bits */
        int nativeBits = 24;
        int red = 0xff, green = 0xff, blue = 0xff;
        int colors = 256;

        return new int[] {imageDescriptor.width, imageDescriptor.height, imageDescriptor.height,
            (red << 16) | (green << 8) | blue, nativeBits, mode, colors};
    }

    /**
     * A nonzero srcImgId copies that descriptor's rectangle into a new image and ignores width and
     * height. Zero creates a width by height image filled with filtered white. Either way the
     * image is registered under a fresh ImageDescriptor ID, which is returned.
     */
    Integer createImage(int width, int height, Integer srcImgId) {
        BufferedImage image;
        if (srcImgId != 0) {
            ImageDescriptor imgDescr = ImageDescriptor.map.get(srcImgId);
            GraphicsBridge.LOGGER.debug("Create image " + srcImgId + " from descriptor");
            image = new BufferedImage(
                imgDescr.width, imgDescr.height, BufferedImage.TYPE_INT_ARGB);
            Graphics g = image.getGraphics();
            g.drawImage(imgDescr.image, 0, 0, imgDescr.width, imgDescr.height,
                    imgDescr.x, imgDescr.y,
                    imgDescr.x + imgDescr.width, imgDescr.y + imgDescr.height,
                    GraphicsBridge.screenComponent);
            g.dispose();
        } else {
            GraphicsBridge.LOGGER.debug("Create image width = " + width + ", height = " + height);
            image = new BufferedImage(
                width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics g = image.getGraphics();
            g.setColor(new Color(
                    this.imageDescriptor.screen.getFilter().filterRGB(0xFFFFFF)));
            g.fillRect(0, 0, width, height);
        }
        ImageDescriptor imageDescriptor = new ImageDescriptor(image);
        Integer res = ImageDescriptor.nextID();
        ImageDescriptor.map.put(res, imageDescriptor);
        return res;
    }

    /**
     * A missing y DPI defaults to the x value and a zero x DPI takes the y value; the two are then
     * averaged, and the toolkit's resolution applies only when both end up 0. Examples: x=100 and
     * y=120 give 110, x absent with y=120 gives 120, and x=96 alone gives 96.
     */
    static int getDisplayResolution() {
        int x_dpi = Device.getIntegerProperty(DPI_X, 0);
        int y_dpi = Device.getIntegerProperty(DPI_Y, x_dpi);
        if (x_dpi == 0) {
            x_dpi = y_dpi;
        }
        if (x_dpi != 0) {
            return (int)((x_dpi + y_dpi) / 2);
        } else {
            return Toolkit.getDefaultToolkit().getScreenResolution();
        }
    }

    /* wait for image to be ready for drawing */
    static void prepareImage(int imgID) {
        // Loops until the tracker reports the ID complete, waiting again whenever the wait is
        // interrupted.
        while (!tracker.checkID(imgID)) {
            try {
                tracker.waitForID(imgID);
            } catch (InterruptedException ie) {
            }
        }
    }
	
	/**
     * Load a image data based on well known signatures
     *
     * @param imageData image data
     * @return an integer array where
     *        [0] is image ID
     *        [1] image width in pixels
     *        [2] image height in pixels
     */
    public int[] createImageFromDataForDisplay(byte[] imageData) {
		// Stays {0,0,0} when no signature matches or decoding fails.
		int[] result = {0, 0, 0};

		// PNG data is accepted only when an IEND chunk can be reached by walking the chunk
		// lengths, so truncated PNG data falls through to the other checks.
		if (PNGp.isPNGImage(imageData) && PNGp.includesIEND(imageData, 0)) {
			result = loadImageForScreen(imageData, 0, ImageFormat.PNG);
		} else if (JPEGp.isJPEGImage(imageData)) {
			result = loadImageForScreen(imageData, 0, ImageFormat.JPEG);
		} else if (imageData.length >= gifPrefix[0].length && PNGProcessor.compare(gifPrefix[0], 0, imageData, 0,gifPrefix[0].length) ||
		 imageData.length >= gifPrefix[1].length && PNGProcessor.compare(gifPrefix[1], 0, imageData, 0,gifPrefix[1].length)) {
			result = loadImageForScreen(imageData, 0, ImageFormat.GIF);
		} else if (imageData.length > wbmpPrefix.length && PNGProcessor.compare(wbmpPrefix, 0, imageData, 0,wbmpPrefix.length)) {
			// The WBMP branch needs more than one byte and a zero first byte.
			result = loadImageForScreen(imageData, 0, ImageFormat.WBMP);
		}

		return result;
    }

    /**
     * Load a image to the returned image descriptor ID
     *
     * @param imageData image data
     * @param offset start of the image in the data
     * @param theFormat the image format
     * @return an integer array where
     *        [0] is image ID
     *        [1] image width in pixels
     *        [2] image height in pixels
     */
    int[] loadImageForScreen(byte[] imageData, int offset, ImageFormat theFormat) {
        //get image data
        int[] result = {0, 0, 0};

        // PNG and WBMP are decoded by dedicated ImageIO readers over the bytes from offset on, and
        // GIF by the first registered image/gif reader. Anything else goes through the AWT toolkit
        // and the MediaTracker; from createImageFromDataForDisplay that is only JPEG.
        BufferedImage image;
		if(theFormat == ImageFormat.PNG){
			try {
				ImageReaderSpi imageReaderSPI = new PNGImageReaderSpi();
				ImageReader imageReader = imageReaderSPI.createReaderInstance();
				ImageInputStream iis =
				ImageIO.createImageInputStream(new ByteArrayInputStream(imageData, offset, imageData.length - offset));
				try {
				ImageReadParam imageReadParam = imageReader.getDefaultReadParam();
				imageReader.setInput(iis, true, true);
				image = imageReader.read(0, imageReadParam);
				} finally {
					// The reader is disposed and the stream closed even when decoding throws; the
					// catch below then leaves image null and the size slots at 0.
					imageReader.dispose();
					if (iis != null) {
						iis.close();
					}
				}
				result[1] = (int) image.getWidth(null);
				result[2] = (int) image.getHeight(null);
			}
			catch (Exception e) {
				image = null;
			}
		} else if(theFormat == ImageFormat.GIF){
			try{
				ImageReader imageReader = (ImageReader) ImageIO.getImageReadersByMIMEType("image/gif").next();
				// This branch reads from the start of the array, not from offset.
				imageReader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(imageData, 0, imageData.length)), false, true);
				image = imageReader.read(0);
				result[1] = (int) image.getWidth(null);
				result[2] = (int) image.getHeight(null);
			}
			catch (Exception e) {
				image = null;
			}
		} else if (theFormat == ImageFormat.WBMP) {
			try {
				ImageReaderSpi imageReaderSPI = new WBMPImageReaderSpi();
				ImageReader imageReader = imageReaderSPI.createReaderInstance();
				ImageInputStream iis =
				ImageIO.createImageInputStream(new ByteArrayInputStream(imageData, offset, imageData.length - offset));
				try {
				ImageReadParam imageReadParam = imageReader.getDefaultReadParam();
				imageReader.setInput(iis, true, true);
				image = imageReader.read(0, imageReadParam);
				} finally {
					imageReader.dispose();
					if (iis != null) {
						iis.close();
					}
				}
				result[1] = (int) image.getWidth(null);
				result[2] = (int) image.getHeight(null);
			}
			catch (Exception e) {
				LOGGER.error(e, e);
				image = null;
			}
		} else {   // those we can't handle we leave to the default handlers
			Image theImage = Toolkit.getDefaultToolkit().createImage(imageData, offset, imageData.length - offset);
			// The toolkit image is registered under tracker ID 0 and waited on, then removed again
			// so the next load under ID 0 does not also wait on it.
			tracker.addImage(theImage, 0);
			prepareImage(0);
			if (!tracker.isErrorID(0)) {    //it is loaded successfully
				result[1] = (int) theImage.getWidth(null);
				result[2] = (int) theImage.getHeight(null);
				// The loaded image is copied into an ARGB BufferedImage so its pixels can be read
				// and rewritten below.
				image = new BufferedImage(result[1], result[2], BufferedImage.TYPE_INT_ARGB);
				image.getGraphics().drawImage(
						theImage, 0, 0, GraphicsBridge.screenComponent);
			}
			else {
				image = null;
			}
			tracker.removeImage(theImage, 0);
		}

		// Every decoded pixel goes through filterRGB before the image is registered; on any
		// failure no ID is allocated and result[0] stays 0.
		if(image != null) {
			int[] rgbInts = image.getRGB(0, 0, result[1], result[2], null, 0, result[1]);
			for (int i=0; i<rgbInts.length; i++) {
				rgbInts[i] = this.imageDescriptor.screen.getFilter().filterRGB(0, 0, rgbInts[i]);
			}
			image.setRGB(0, 0, result[1], result[2], rgbInts, 0, result[1]);
			result[0] = ImageDescriptor.nextID();
			ImageDescriptor.map.put(result[0], new ImageDescriptor(image));
		}

		return result;
	}
}
