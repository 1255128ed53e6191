package quicktime.std.movies;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.w3c.dom.Node;

import quicktime.QTException;
import quicktime.qd.QDRect;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.media.DataRef;

/**
 * Stand-in (stubs/) for QuickTime for Java's Movie. Here a movie is either sound (WAV, AU, AIFF
 * through javax.sound.sampled, decoded to 16-bit PCM) or frames (through javax.imageio: an
 * animated GIF is its frames composed on the logical screen at their delays, a delay of 0 taken
 * as 1/10 s; any other image is one frame lasting one second). Time is in 600 units a second.
 * While the rate is not 0 the time runs with the wall clock times the rate and stops by itself
 * (rate 0) at either end. A daemon thread plays the sound to a SourceDataLine (at the sample rate
 * times the rate; silently where there is no line) and calls the drawing-complete proc when the
 * current frame changes; it ends when the movie pauses, ends or is deactivated.
 */
public class Movie {
    private static final int TIME_SCALE = 600;
    private static final int STILL_DURATION = TIME_SCALE;
    private static final int DEFAULT_DELAY = 10;

    private final AudioFormat format;
    private final byte[] samples;
    private final List<BufferedImage> frames;
    private final int[] frameTimes;
    private final int duration;
    private boolean active;
    private float rate;
    private double base;
    private long anchor;
    private int shownFrame = -1;
    private volatile float volume = 1;
    private volatile MovieDrawingComplete proc;
    private Playback playback;

    private Movie(AudioFormat format, byte[] samples, List<BufferedImage> frames, int[] frameTimes, int duration) {
        this.format = format;
        this.samples = samples;
        this.frames = frames;
        this.frameTimes = frameTimes;
        this.duration = duration;
    }

    /** Flag 1 (newMovieActive) makes the movie active. */
    public static Movie fromDataRef(DataRef ref, int flags) throws QTException {
        Movie movie = readSound(ref);
        if (movie == null) {
            movie = readFrames(ref);
        }
        if (movie == null) {
            throw new QTException(-2048, "cannot decode " + ref + ": neither sound (WAV, AU, AIFF) nor image");
        }
        // Only bit 1 is read and any other flag bits are ignored, whereas QuickTime honors its
        // other newMovie flags.
        movie.active = (flags & 1) != 0;
        return movie;
    }

    private static Movie readSound(DataRef ref) throws QTException {
        AudioInputStream in;
        try {
            in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(ref.getData()));
        } catch (UnsupportedAudioFileException | IOException e) {
            return null;
        }
        AudioFormat pcm = new AudioFormat(in.getFormat().getSampleRate(), 16, in.getFormat().getChannels(), true, false);
        try (AudioInputStream decoded = AudioSystem.getAudioInputStream(pcm, in)) {
            byte[] samples = decoded.readAllBytes();
            long count = samples.length / pcm.getFrameSize();
            return new Movie(pcm, samples, List.of(), new int[0], (int) Math.round(count * (double) TIME_SCALE / pcm.getSampleRate()));
        } catch (IOException | RuntimeException e) {
            throw new QTException(-2048, "cannot decode the sound of " + ref + ": " + e);
        }
    }

    private static Movie readFrames(DataRef ref) throws QTException {
        try (ImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(ref.getData()))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            try {
                if (reader.getFormatName().equalsIgnoreCase("gif")) {
                    return readGif(reader);
                }
                return new Movie(null, null, List.of(copy(reader.read(0))), new int[] {0}, STILL_DURATION);
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            throw new QTException(-2048, "cannot decode the image of " + ref + ": " + e);
        }
    }

    private static Movie readGif(ImageReader reader) throws IOException {
        int count = reader.getNumImages(true);
        IIOMetadata stream = reader.getStreamMetadata();
        Node screen = stream == null ? null : child(stream.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
        int width = number(screen, "logicalScreenWidth", 0);
        int height = number(screen, "logicalScreenHeight", 0);
        List<BufferedImage> frames = new ArrayList<BufferedImage>();
        int[] times = new int[count];
        int time = 0;
        BufferedImage canvas = null;
        for (int i = 0; i < count; i++) {
            BufferedImage image = reader.read(i);
            Node tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            Node descriptor = child(tree, "ImageDescriptor");
            Node control = child(tree, "GraphicControlExtension");
            if (canvas == null) {
                width = width > 0 ? width : image.getWidth();
                height = height > 0 ? height : image.getHeight();
                canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            }
            String disposal = control == null ? "none" : control.getAttributes().getNamedItem("disposalMethod").getNodeValue();
            BufferedImage previous = disposal.equals("restoreToPrevious") ? copy(canvas) : null;
            int x = number(descriptor, "imageLeftPosition", 0);
            int y = number(descriptor, "imageTopPosition", 0);
            Graphics2D g = canvas.createGraphics();
            g.drawImage(image, x, y, null);
            frames.add(copy(canvas));
            if (disposal.equals("restoreToBackgroundColor")) {
                g.setComposite(AlphaComposite.Clear);
                g.fillRect(x, y, image.getWidth(), image.getHeight());
            } else if (previous != null) {
                canvas = previous;
            }
            g.dispose();
            times[i] = time;
            int delay = number(control, "delayTime", 0);
            time += (delay > 0 ? delay : DEFAULT_DELAY) * TIME_SCALE / 100;
        }
        return new Movie(null, null, frames, times, time);
    }

    private static Node child(Node parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals(name)) {
                return node;
            }
        }
        return null;
    }

    private static int number(Node node, String attribute, int otherwise) {
        Node value = node == null ? null : node.getAttributes().getNamedItem(attribute);
        return value == null ? otherwise : Integer.parseInt(value.getNodeValue());
    }

    private static BufferedImage copy(BufferedImage image) {
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return result;
    }

    /** The current time in units; also where the movie stops by itself at either end. */
    private double time() {
        if (rate != 0) {
            long now = System.nanoTime();
            base = Math.max(0, Math.min(duration, base + (now - anchor) * 1e-9 * rate * TIME_SCALE));
            anchor = now;
            if (rate > 0 && base == duration || rate < 0 && base == 0) {
                rate = 0;
            }
        }
        return base;
    }

    /** Ends the playback thread and, if the movie is active, starts a new one. */
    private void restart() {
        if (playback != null) {
            playback.alive = false;
            playback.interrupt();
        }
        playback = active ? new Playback() : null;
        if (playback != null) {
            playback.start();
        }
    }

    private int frameAt(double time) {
        int index = Arrays.binarySearch(frameTimes, (int) time);
        return index >= 0 ? index : -index - 2;
    }

    /**
     * Empty here, as is preroll below, since the DataRef has already read all the data into
     * memory; QuickTime uses these calls to get a movie's media ready for a given time and rate.
     */
    public void prePreroll(int time, float rate) throws QTException {
    }

    public void preroll(int time, float rate) throws QTException {
    }

    /**
     * QuickTime needs task (MoviesTask) called often for a movie to play and draw; here the
     * Playback thread does that work, so this does nothing and ignores the time limit.
     */
    public void task(int maxMilliSecToUse) throws QTException {
    }

    /** Plays from the current time at rate 1. */
    public void start() throws QTException {
        setRate(1);
    }

    public synchronized void setRate(float rate) throws QTException {
        time();
        this.rate = active ? rate : 0;
        anchor = System.nanoTime();
        restart();
    }

    public synchronized float getRate() throws QTException {
        time();
        return rate;
    }

    /** An inactive movie does not play. */
    public synchronized void setActive(boolean active) throws QTException {
        time();
        this.active = active;
        if (!active) {
            rate = 0;
        }
        restart();
    }

    public synchronized void setTime(TimeRecord time) throws QTException {
        time();
        base = Math.max(0, Math.min(duration, time.getValue() * (double) TIME_SCALE / time.getScale()));
        anchor = System.nanoTime();
        restart();
    }

    public synchronized int getTime() throws QTException {
        return (int) time();
    }

    public int getDuration() throws QTException {
        return duration;
    }

    public int getTimeScale() throws QTException {
        // Fixed at 600 for every movie, whereas a QuickTime movie has the time scale of its own
        // data.
        return TIME_SCALE;
    }

    /** The frame size; 0x0 for sound. */
    public QDRect getBox() throws QTException {
        return frames.isEmpty() ? new QDRect(0, 0, 0, 0) : new QDRect(0, 0, frames.get(0).getWidth(), frames.get(0).getHeight());
    }

    public void setDrawingCompleteProc(int flags, MovieDrawingComplete proc) throws QTException {
        // The flags are ignored: the proc is called only when the current frame changes, and only
        // from the playback thread while the movie plays, whereas QuickTime's flags can ask for a
        // call on every draw.
        this.proc = proc;
    }

    public void removeDrawingCompleteProc() throws QTException {
        proc = null;
    }

    /** The stand-in's own hook, for MoviePlayer: the sound's volume, 0 to 1. */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    /** The stand-in's own hook, for MoviePlayer: the current frame, or null for sound. */
    public synchronized BufferedImage getCurrentFrame() {
        return frames.isEmpty() ? null : frames.get(frameAt(time()));
    }

    /** One run of the movie: sound out from the current time, and the drawing-complete calls. */
    private final class Playback extends Thread {
        volatile boolean alive = true;

        Playback() {
            super("QuickTime stand-in movie");
            setDaemon(true);
        }

        public void run() {
            double time;
            float speed;
            synchronized (Movie.this) {
                time = time();
                speed = rate;
            }
            SourceDataLine line = format != null && speed > 0 ? open(speed) : null;
            int position = format == null ? 0 : (int) (time * format.getSampleRate() / TIME_SCALE) * format.getFrameSize();
            try {
                while (alive) {
                    synchronized (Movie.this) {
                        time = time();
                        speed = rate;
                    }
                    showFrame(time);
                    if (speed == 0) {
                        break;
                    }
                    int length = line == null ? 0 : Math.min(line.available(), samples.length - position);
                    length -= line == null ? 0 : length % format.getFrameSize();
                    if (length > 0) {
                        line.write(scaled(position, length), 0, length);
                        position += length;
                    } else {
                        Thread.sleep(10);
                    }
                }
                if (alive && line != null) {
                    line.drain();
                }
            } catch (InterruptedException e) {
                // paused, moved or deactivated
            } finally {
                if (line != null) {
                    line.close();
                }
            }
        }

        private SourceDataLine open(float speed) {
            try {
                AudioFormat played = new AudioFormat(format.getSampleRate() * speed, 16, format.getChannels(), true, false);
                SourceDataLine line = AudioSystem.getSourceDataLine(played);
                line.open(played, (int) played.getSampleRate() / 4 * played.getFrameSize());
                line.start();
                return line;
            } catch (Exception e) {
                return null;
            }
        }

        private byte[] scaled(int position, int length) {
            byte[] bytes = Arrays.copyOfRange(samples, position, position + length);
            float gain = volume;
            for (int i = 0; gain != 1 && i < length; i += 2) {
                int sample = Math.round((short) ((bytes[i] & 0xff) | bytes[i + 1] << 8) * gain);
                bytes[i] = (byte) sample;
                bytes[i + 1] = (byte) (sample >> 8);
            }
            return bytes;
        }

        private void showFrame(double time) {
            MovieDrawingComplete call;
            synchronized (Movie.this) {
                int frame = frames.isEmpty() ? -1 : frameAt(time);
                if (frame == shownFrame || !alive) {
                    return;
                }
                shownFrame = frame;
                call = proc;
            }
            if (call != null) {
                call.execute(Movie.this);
            }
        }
    }
}
