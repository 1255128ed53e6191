/*
 * Sets up a single 100 by 80 color screen, wraps it in an image descriptor and a graphics
 * descriptor, and registers that with the bridge. Images are then decoded from encoded bytes
 * through the bridge's static API and drawn by handle onto the screen's face image, with pixels
 * checked just inside and just outside each one. createImageFromData returns a handle, a width and
 * a height, and all three are zero for data that is not an image. The screen is static and shared,
 * so drawings stay in the face image from one test to the next; the tests draw in separate
 * regions. Other tests cover the display parameters, the flash icon callback and non-image data.
 */
package com.sun.kvem.cdc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.kvem.ScreenGraphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The VM's graphics on the screen: images decoded from PNG, JPEG, GIF and WBMP data and drawn at
 * their place through the screen's graphics context.
 */
public class GraphicsBridgeTest {
    /**
     * Created once in the BeforeClass method and shared by every test in the class.
     */
    private static ScreenGraphics screen;

    /**
     * Each object is given to the next one before that one's create call: the screen to the image,
     * and the image to the graphics. The bridge gets its component before the graphics descriptor
     * is added.
     */
    @BeforeClass
    public static void screen() {
        screen = new ScreenGraphics();
        screen.setDimension(new Dimension(100, 80));
        screen.setIsColor(true);
        screen.setColorCount(1 << 24);
        screen.create();
        ImageDescriptor image = new ImageDescriptor();
        image.setScreen(screen);
        image.create();
        GraphicsDescriptor graphics = new GraphicsDescriptor();
        graphics.setImageDescriptor(image);
        graphics.create();
        GraphicsBridge.setScreenComponent(new JPanel());
        new GraphicsBridge().addGraphicsDescriptor(graphics);
    }

    /**
     * ImageIO.write returns false and writes nothing when no writer exists for the format, which
     * would give an empty array here.
     */
    private static byte[] encode(BufferedImage image, String format) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, format, bytes);
        return bytes.toByteArray();
    }

    private static BufferedImage image(int width, int height, Color color, int type) {
        BufferedImage image = new BufferedImage(width, height, type);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    @Test
    public void decodedImagesAreDrawnAtTheirPlace() throws Exception {
        // Index 0 is the handle later passed to the draw calls; indexes 1 and 2 are the width and
        // height.
        int[] png = GraphicsBridge.createImageFromData(encode(image(4, 3, Color.RED, BufferedImage.TYPE_INT_RGB), "png"));
        assertEquals(4, png[1]);
        assertEquals(3, png[2]);
        // JPEG is lossy, so the blue block is checked later only approximately, not by exact RGB.
        int[] jpeg = GraphicsBridge.createImageFromData(encode(image(8, 8, Color.BLUE, BufferedImage.TYPE_INT_RGB), "jpeg"));
        assertEquals(8, jpeg[1]);
        assertEquals(2, GraphicsBridge.createImageFromData(encode(image(2, 5, Color.GREEN, BufferedImage.TYPE_INT_RGB), "gif"))[1]);
        // WBMP holds only one-bit images, so the source is TYPE_BYTE_BINARY; ImageIO's WBMP writer
        // does not accept other image types.
        assertEquals(6, GraphicsBridge.createImageFromData(encode(image(6, 7, Color.BLACK, BufferedImage.TYPE_BYTE_BINARY), "wbmp"))[1]);

        // The image's top-left lands on the given point, so the 4 by 3 red block covers (10, 20)
        // through (13, 22).
        GraphicsBridge.drawImage(0, png[0], 10, 20, 0);
        GraphicsBridge.drawImage(0, jpeg[0], 50, 40, 0);
        BufferedImage face = screen.getFaceImage();
        assertEquals(Color.RED.getRGB(), face.getRGB(10, 20));
        assertEquals(Color.RED.getRGB(), face.getRGB(13, 22));
        // (14, 20) is one pixel past the right edge and must match the untouched background read
        // at (0, 0).
        assertEquals(face.getRGB(0, 0), face.getRGB(14, 20));
        // (57, 47) is the last pixel of the 8 by 8 block drawn at (50, 40), and (58, 47) lies just
        // outside it.
        Color blue = new Color(face.getRGB(57, 47));
        assertEquals(true, blue.getBlue() > 200 && blue.getRed() < 40 && blue.getGreen() < 40);
        assertEquals(face.getRGB(0, 0), face.getRGB(58, 47));
    }

    @Test
    public void aScaledImageFillsTheDestinationFromTheSourceRegion() throws Exception {
        int[] png = GraphicsBridge.createImageFromData(encode(image(4, 3, Color.RED, BufferedImage.TYPE_INT_RGB), "png"));
        // the whole 4x3 image, doubled into the corners (60, 0) and (68, 6)
        GraphicsBridge.drawImageScaled(0, 60, 0, 68, 6, png[0], 0, 0, 4, 3, 0);
        BufferedImage face = screen.getFaceImage();
        assertEquals(Color.RED.getRGB(), face.getRGB(60, 0));
        assertEquals(Color.RED.getRGB(), face.getRGB(67, 5));
        // The far corner is exclusive: (67, 5) is the last red pixel, and (68, 6) stays
        // background.
        assertEquals(face.getRGB(0, 0), face.getRGB(68, 6));
    }

    @Test
    public void theScreenParamsKeepAFlagABit() {
        // color, not touch, double buffered
        assertEquals(1 | 8, GraphicsBridge.getDisplayParams()[5]);
    }

    @Test
    public void theFlashOnModeShowsTheOnIcon() {
        final StringBuilder state = new StringBuilder();
        // The callback records the icon name and state; it is reset to null right after the draw
        // so later calls record nothing.
        GraphicsBridge.setIconManager((iconName, iconState) -> state.append(iconName).append(' ').append(iconState));
        GraphicsBridge.drawFlashIcon(1);
        GraphicsBridge.setIconManager(null);
        assertEquals("flash on", state.toString());
    }

    @Test
    public void dataThatIsNoImageGivesNoImage() {
        // Plain text, a two-byte start of a GIF signature and empty data all give three zeros
        // instead of throwing.
        assertArrayEquals(new int[] {0, 0, 0}, GraphicsBridge.createImageFromData("not an image".getBytes()));
        assertArrayEquals(new int[] {0, 0, 0}, GraphicsBridge.createImageFromData(new byte[] {'G', 'I'}));
        assertArrayEquals(new int[] {0, 0, 0}, GraphicsBridge.createImageFromData(new byte[0]));
    }
}
