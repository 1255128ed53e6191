package quicktime.app.view;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import quicktime.QTException;
import quicktime.qd.QDRect;

/**
 * Stand-in (stubs/) for QuickTime for Java's QTImageProducer: produces the player's current frame
 * at the given size (black for sound) as a multi-frame source. A new consumer gets the current
 * frame at once, and updateConsumers sends it again to every consumer. Each delivery ends with
 * SINGLEFRAMEDONE, so AWT images made from it keep updating.
 */
public class QTImageProducer implements ImageProducer {
    private static final ColorModel MODEL = ColorModel.getRGBdefault();
    private final MoviePlayer player;
    private final int width;
    private final int height;
    private final CopyOnWriteArrayList<ImageConsumer> consumers = new CopyOnWriteArrayList<ImageConsumer>();

    public QTImageProducer(MoviePlayer player, Dimension size) throws QTException {
        this.player = player;
        width = Math.max(0, size.width);
        height = Math.max(0, size.height);
    }

    public void addConsumer(ImageConsumer consumer) {
        if (consumers.addIfAbsent(consumer)) {
            deliver(consumer, pixels());
        }
    }

    public boolean isConsumer(ImageConsumer consumer) {
        return consumers.contains(consumer);
    }

    public void removeConsumer(ImageConsumer consumer) {
        consumers.remove(consumer);
    }

    public void startProduction(ImageConsumer consumer) {
        consumers.addIfAbsent(consumer);
        deliver(consumer, pixels());
    }

    public void requestTopDownLeftRightResend(ImageConsumer consumer) {
        deliver(consumer, pixels());
    }

    /** Sends the current frame to every consumer (the whole frame, whatever the area given). */
    public void updateConsumers(QDRect area) throws QTException {
        int[] pixels = pixels();
        for (ImageConsumer consumer : consumers) {
            deliver(consumer, pixels);
        }
    }

    private int[] pixels() {
        BufferedImage frame = player.frame();
        BufferedImage image = frame == null ? null : MoviePlayer.scale(frame, width, height);
        int[] pixels = new int[width * height];
        if (image == null) {
            Arrays.fill(pixels, 0xff000000);
            return pixels;
        }
        return image.getRGB(0, 0, width, height, pixels, 0, width);
    }

    /** Not synchronized: consumers hold locks of their own, and may call back. */
    private void deliver(ImageConsumer consumer, int[] pixels) {
        consumer.setDimensions(width, height);
        consumer.setColorModel(MODEL);
        consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS);
        consumer.setPixels(0, 0, width, height, MODEL, pixels, 0, width);
        consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
    }
}
