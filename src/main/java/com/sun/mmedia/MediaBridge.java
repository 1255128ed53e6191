/*
 * Keeps a static registry of MediaPlayer wrappers keyed by int ids and carries out each playback,
 * display and snapshot request against it. Creation runs through staging fields: writeData and
 * setUrl store the source. Then createSound or createVideo finds QuickTime's Java library through
 * the Windows registry, loads the configured player class, initialises it from the staged source,
 * clears the staging and registers the player. Most operations clear the shared error field, catch
 * any exception into it and return a default such as -1 or 0, so getError must be read right after
 * the failing call. Video players are also registered with MovieFrames from start until close.
 */
package com.sun.mmedia;

import com.sun.jme.toolkit.util.winreg.NativeException;
import com.sun.jme.toolkit.util.winreg.WindowsRegistry;
import com.sun.kvem.AbstractEMDevice;
import com.sun.kvem.Screen;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * MMAPI bridge to cvm calls.
 *
 *
 */
public class MediaBridge {

    private static final Logger LOGGER = Logger.getLogger(MediaBridge.class);

    /**
     * Set by the instance start method and handed to each VideoPlayer at creation, so a video
     * player made before start gets null.
     */
    private static Screen screen; // Main screen 
    /**
     * Must be set through setScreenComponent before start, which reads it.
     */
    private AbstractEMDevice screenComponent;
    /**
     * Set once the missing-QuickTime dialog has been shown, so the dialog appears at most once
     * while this class is loaded.
     */
    private static boolean notified;

    private static final String QT_REG_KEY = "SOFTWARE\\Apple Computer, Inc.\\QuickTime";
    private static final String QT_REG_VALUE_NAME = "QTSysDir";
    private static final String QT_JAVA_PARAMETER = "QT_JAVA";
    private static final String QT_JAVA_PROPERTY = "qt.java.path";

    /**
     * Ids come from counter, a sequence separate from JavaCallBridge's handles, and an entry stays
     * until close removes it.
     */
    private static Map<Integer, MediaPlayer> players = new HashMap<Integer, MediaPlayer>(); // Media players
    /**
     * Cleared at the start of most calls and overwritten by the next failure, so it reflects only
     * the latest call.
     */
    private static Exception error; // Last MMAPI error
    /**
     * Post-incremented in addPlayer, so the first id is 0.
     */
    private static int counter = 0; // Player's counter
    private static boolean videoPaused = false;
    /**
     * Snapshot stream carried across readImage calls and null between snapshots, so only one
     * snapshot can be read at a time.
     */
    private static InputStream imgInput = null;
    /**
     * resourceData and url hold the source for the next created player; init resets both to null
     * once that player is initialised.
     */
    private static ByteArrayOutputStream resourceData = null;
    private static String url = null;

    /**
     * Root for relative file URLs; resolveFileURL needs it set first.
     */
    private static File fileSystemDirectory;

    protected static final String FILE_PROTOCOL = "file://";
    protected static final int FILE_PROTOCOL_LENGTH = FILE_PROTOCOL.length();
        
    protected static final String HTTP_PROTOCOL = "http://";
    protected static final int HTTP_PROTOCOL_LENGTH = HTTP_PROTOCOL.length();


    /**
     * Binds the movie frames to the device's primary screen.
     */
    public void start(){
        // Needs setScreenComponent to have run, and gives MovieFrames the screen it draws on.
        screen = (Screen) screenComponent.getPrimaryScreen();

        MovieFrames.getInstance().setScreen(screen);
        MovieFrames.getInstance().setScreenComponent(screenComponent);
    }


    /**
     * @param abstractEMDevice
     *              root emulator screen to display media resources on
     */
    public void setScreenComponent(AbstractEMDevice abstractEMDevice) {
        this.screenComponent = abstractEMDevice;
    }

    public static void setFileSystemDirectory( File dir ){
        fileSystemDirectory = dir;
    }

    public static boolean isFileURL( String resource ){
        // Trims first, so surrounding spaces do not hide the scheme; a null resource throws.
        return resource.trim().startsWith( FILE_PROTOCOL );
    }

    public static boolean isHttpURL( String resource ){
        return resource.trim().startsWith( HTTP_PROTOCOL );
    }

    public static String resolveFileURL( String resource ){
        String url = resource.trim().substring( FILE_PROTOCOL_LENGTH );
        String base = fileSystemDirectory.getAbsolutePath();
        try {
            File root = fileSystemDirectory.getCanonicalFile();
            File target = new File( base, url ).getCanonicalFile();
            if( !isWithin( root, target ) ){
                throw new IllegalArgumentException( "File URL outside of file system root: " + resource );
            }
        } catch (IOException e) {
            throw new IllegalArgumentException( "Cannot resolve file URL: " + resource );
        }
        return FILE_PROTOCOL+base+File.separatorChar+url;
    }

    /**
     * Walks from target up through its parents and returns true when target is root itself or lies
     * anywhere below it. Both arguments are canonical, so File.equals compares resolved paths.
     */
    private static boolean isWithin( File root, File target ){
        for( File f = target; f != null; f = f.getParentFile() ){
            if( f.equals( root ) ){
                return true;
            }
        }
        return false;
    }

    /**
     * Appends to the staging buffer, creating it on first use, so several writes before one create
     * call are joined in order.
     */
    public static void writeData( byte[] data ){
        error = null;

        try {
            if( resourceData == null ){
                resourceData = new ByteArrayOutputStream();
            }			
            resourceData.write(data);
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
    }

    /**
     *
     * Show startup animation through appling
     * video alpha effect to the emulator's startup screen
     */
    public void startupAnimation(){
                    
        // setUrl keeps a URL that is already staged, so this picks the startup clip only when no
        // other URL is pending.
        setUrl("startup");
        int vid = createVideo(Config.getInstance().getProperty("mmapi.startup.mime"));
        MediaPlayer player = getPlayer(vid);
        // A failed create gives id -1, which has no registry entry.
        if (player == null) {
            JavaCallBridge.setVideoAlpha(false, 0);
            return;
        }
                
        Rectangle r = screen.getFaceBoundsInImage();
        // Centres the video on the device face: a face 240 wide and a source 176 wide put x at 32.
        setDisplayX(vid, (r.width - getSourceWidth(vid)) / 2);
        setDisplayY(vid, (r.height - getSourceHeight(vid)) / 2);
        MediaBridge.start(vid);

        try {
            // Polls four times a second until playback reaches the end. An interrupt ends the wait
            // early, and a media error skips straight to clearing the alpha effect.
            while (player.getMediaTime() < player.getDuration()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    break;
                }
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }

        JavaCallBridge.setVideoAlpha(false, 0);
        
    }
    

    public static void setUrl( String resourceURL ){
        // Only the first URL staged since the last init is kept; later calls are ignored until
        // init resets url.
        if( url == null )
            url = resourceURL;
    }


    /**
     * @param type mime type
     */
    public static int createSound(String type){
        // Returns the new id or -1. An exception thrown out of init is caught into error. init
        // itself only logs a failure to load the class, so in that case -1 comes back with error
        // still null.
        int playerId = -1;
        error = null;
        try {
            playerId = init( "mmapi.soundPlayer", type );
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }

        return playerId;
    }

    /**
     * @param type mime type
     */
    public static int createVideo(String type){
        LOGGER.debug("createVideo "+type );
        error = null;
        int playerId = -1;
        try {
            playerId = init( "mmapi.videoPlayer", type );
        } catch (Exception e) {
            LOGGER.fatal(e,e);
            error = e;
        }
                
        return playerId;
    }

    private static void notifyUserAboutMissingQT(){
        // show the dialog only once
        if (notified) {
            return;
        }
        // Set before the dialog opens, so a repeated call returns even while the first dialog is
        // showing.
        notified = true;

        // Show modal information dialog.
        final JOptionPane pane = new JOptionPane();
        pane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
        pane.setMessage(new Object[] { "<html>"
                + "Cannot find installation of QuickTime.<br>"

                + "Video and amr playback will not work. <br>"
                + "If you want to add the support for video and amr,"
                + " please install QuickTime." + "</html>" });
        final JDialog dialog =
                pane
                .createDialog(
                null, "Device Manager - cannot find QT installation");
        dialog.setVisible(true);
    }



    /**
     * The player is initialised from the staged source before the staging is cleared, and only an
     * initialised player gets an id. A class-loading failure returns -1 through reportError; an
     * initialisation failure propagates to the caller.
     */
    private static int init(String playerClass, String type) throws MediaException {
        Player player;
        try {
            player = createPlayer(playerClass);
        } catch (Exception e) {
            reportError(e.toString());
            return -1;
        }
            
        initPlayer(player, type);
        resourceData = null;
        url = null;
        return addPlayer(player);

    }


    /**
     * Adds QuickTime's QTJava.zip to the loader that loaded Player by calling that loader's
     * addFile(File) method reflectively, so the loader must offer a public method of that name.
     * Then it loads the class named by the given configuration key and instantiates it through its
     * no-argument constructor. Video players also receive the current screen.
     */
    private static Player createPlayer(String player) throws Exception{

        File jar = qtJavaPath();
        ClassLoader parent = Player.class.getClassLoader();

        // The class loader's addFile method is invoked reflectively.
        parent.getClass().getMethod("addFile",
            new Class[] {java.io.File.class}).invoke(parent, new Object[]{jar});

        Class clz = parent.loadClass(Config.getInstance().getProperty(player));
        LOGGER.debug("playerClass: "+clz);
        Player jcPlayer = (Player) clz.newInstance();

        if(jcPlayer instanceof VideoPlayer){
            LOGGER.debug("setting screen "+screen);
            ((VideoPlayer) jcPlayer).setScreen( screen );
            LOGGER.debug("set screen "+screen);
        }

        return jcPlayer;
    }


    /**
     * Reads the QuickTime system directory from the registry and expects QTJava.zip there as a
     * regular file. A missing key or file shows the one-time dialog and throws
     * IllegalStateException, which init's catch turns into a -1 id.
     */
    private static File qtJavaPath() throws NativeException{
        // check if QT java is installed.
        WindowsRegistry wr = WindowsRegistry.getInstance();
        if( !wr.keyExists( 2, QT_REG_KEY ) ){
            notifyUserAboutMissingQT();
            throw new IllegalStateException("Missing QT installation");
        }
        String path = wr.getStringValue( 2,
            QT_REG_KEY, QT_REG_VALUE_NAME );
        LOGGER.debug( QT_REG_VALUE_NAME+"="+path );

        // Adds a separator only when the registry path lacks a trailing one.
        File jar = new File( path, (path.endsWith(File.separator)? "":File.separator)+"QTJava.zip" );
        if( !jar.exists() || jar.isDirectory() ){
            notifyUserAboutMissingQT();
            throw new IllegalStateException("Corrupted QT installation");
        }
        return jar;
    }



    private static int addPlayer(Player player){
        LOGGER.debug("add player"+player);
        // Ids rise by one per registered player and are never reused, and the wrapper is given its
        // own id.
        int curCounter = counter++;
        synchronized (players) {
             players.put(curCounter, new MediaPlayer(player, curCounter));
        }
                

        return curCounter;
    }

    /**
     * Source precedence: buffered bytes first. Next comes any URL starting with capture, which
     * plays the configured camera file muted. Then the literal startup plays the configured
     * startup clip, and anything else is opened as a URL with the given type. With no bytes
     * buffered a URL must have been staged, or url.startsWith throws.
     */
    private static void initPlayer( Player player, String type ) throws MediaException{
        LOGGER.debug("init player"+(resourceData != null ? " from resource"
            : ( url != null? " from url "+url :"" )));

        if (resourceData != null) {
            // there is a pending data that was buffered
            player.init(resourceData.toByteArray(), type);
        } else if( url.startsWith("capture") ){
            player.init(Config.getFileAsStream(
                            Config.getInstance().getProperty("mmapi.camera.file")), 
                        Config.getInstance().getProperty("mmapi.camera.mime"));
            player.setMuted( true );
        } else if ("startup".equals(url)){
            player.init(Config.getFileAsStream(
                            Config.getInstance().getProperty("mmapi.startup.file")), 
                        Config.getInstance().getProperty("mmapi.startup.mime"));
        } else {
            player.init(url, type);
        }

        LOGGER.debug("player inited");
    }

    /**
     * Log error message.
     *
     * @param message Error message.
     */
    private static void reportError(String message) {
        LOGGER.fatal("MMAPI error: " + message);
    }


    /**
     * Get active player by id.
     *
     * @param playerId Id of player to be returned.
     *
     * @return Player object, or <code>null</code> if player
     *         doesn't exist.
     */
    private static MediaPlayer getPlayer(int playerId) {
        // An unknown id gives null, and callers that do not check for it end in a
        // NullPointerException caught into error.
        return (MediaPlayer) players.get(new Integer(playerId));
    }

    public static MediaPlayer getMediaPlayer(Player player){
        // Linear scan comparing the wrapped Player objects with equals; returns null when none
        // matches.
        for (Iterator it = players.entrySet().iterator(); it.hasNext();) {
            Map.Entry pair = (Map.Entry) it.next();
            if(((MediaPlayer) pair.getValue()).getPlayer().equals(player)){
                return (MediaPlayer) pair.getValue();
            }
        }

        return null;
    }

    /**
     * Resume cached player.
     *
     * @param playerId Player Id.
     */
    public static void resume(int playerId){
        try {
            MediaPlayer player = getPlayer(playerId);
            player.resume();
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
    }

    /**
     * Start player.
     *
     * @param playerId Player Id.
     */
    public static void start(int playerId){
        error = null;
        try {
            MediaPlayer player = getPlayer(playerId);
            // If start throws, the player is not added to MovieFrames.
            player.start();
            // its important that the video been added to the playing map
            // as frames are put into queue on that basis
            if(player.isVideo()){
                MovieFrames.getInstance().addMediaPlayer(player);
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
    }


    /**
     * Stop player.
     *
     * @param playerId Player Id.
     */
    public static void stop(int playerId) {
        error = null;
        try {
            MediaPlayer player = getPlayer(playerId);
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
    }
    
    public static void deallocate(int playerId) {
        //not implemented
    }

    /**
     * Close player.
     *
     * @param playerId Player Id.
     */
    public static void close(int playerId) {
        error = null;
        try {
            // Removed from the registry before closing, so the id is gone even if close throws; an
            // unknown id does nothing.
            MediaPlayer player = (MediaPlayer) players.remove(new Integer(playerId));
            if (player != null) {
                player.close();
                if(player.isVideo()){
                    MovieFrames.getInstance().removeMediaPlayer(player);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
    }

    /**
     * Set player's media time.
     *
     * @param playerId Player ID.
     * @param mediaTime Media time.
     *
     * @return New media time.
     */
    public static long setMediaTime(int playerId, long mediaTime) {
        error = null;
        long result = -1L;
        try {
            MediaPlayer player = getPlayer(playerId);
            if (player != null) {
                player.setMediaTime(mediaTime);
            }
            // Reads the time back, so the result is what the player actually holds, or -1 for an
            // unknown id.
            result = getMediaTime(playerId);
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }

        return result;
    }


    public static long mapFrameToTime(int playerId, int frame) {
        error = null;
        long result = -1L;

        try {
            // Any exception, including a failed cast or an unknown id, leaves -1 and records
            // error; the three frame methods below behave the same way.
            result = ((VideoPlayer) getPlayer(playerId))
                    .mapFrameToTime(frame);
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }

        return result;


    }

    public static int mapTimeToFrame(int playerId, long time) {
        error = null;
        int result = -1;

        try {
            result = ((VideoPlayer) getPlayer(playerId))
                    .mapTimeToFrame(time);
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }

        return result;
    }

    public static int seek(int playerId, int frame) {

        error = null;
        int result = -1;

        try {
            result = ((VideoPlayer) getPlayer(playerId))
                    .seek(frame);
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }

        return result;

    }

    public static int skip(int playerId, int numberOfFrames) {
        error = null;
        int result = -1;

        try {
            result = ((VideoPlayer) getPlayer(playerId))
                    .skip(numberOfFrames);
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }

        return result;
    }

    /**
     * Get player's media time.
     *
     * @param playerId Player Id.
     *
     * @return Player's media time.
     */
    public static long getMediaTime(int playerId) {
        error = null;
        long time = -1L;
        try {
            MediaPlayer player = getPlayer(playerId);
            if (player != null) {
                time = player.getMediaTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }

        return time;
    }

    /**
     * Get media duration for this player.
     *
     * @param playerId Player Id.
     *
     * @return Player's duration.
     */
    public static long getDuration(int playerId) {
        error = null;
        long duration = -1L;
        try {
            duration = getPlayer(playerId).getDuration();
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }

        return duration;
    }


    public static void setRate(int playerId, long rate){
        error = null;
        try {
            getPlayer(playerId).setRate(rate);
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
    }


    public static long getRate(int playerId){
        error = null;
        long rate = -1L;
        try {
            rate = getPlayer(playerId).getRate();
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }

        return rate;
    }



    /**
     * Set player's volume.
     *
     * @param playerId Player Id.
     * @param volumeLevel Volume level.
     */
    public static void setVolume(int playerId, long volumeLevel) {
        error = null;
        try {
            MediaPlayer player = getPlayer(playerId);
            player.setVolume(volumeLevel);
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
    }


    /**
     * Get player's volume.
     *
     * @param playerId Player Id.
     *
     * @return Volume level, or -1 on error.
     */
    public static long getVolume(int playerId) {
        long volume = -1L;
        error = null;
        try {
            volume = getPlayer(playerId).getVolume();
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }

        return volume;
    }


    /**
     * Set player's drawing area x location.
     *
     * @param x New x location.
     */
    public static void setDisplayX( int playerId, int x) {
        error = null;
        try {
            MediaPlayer player = getPlayer(playerId);
            if (player != null) {
                player.setXLocation( x );
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
    }


    /**
     * Set player's drawing area y location.
     *
     * @param y New y location.
     */
    public static void setDisplayY( int playerId, int y) {
        error = null;
        try {
            MediaPlayer player = getPlayer(playerId);
            if (player != null) {
                player.setYLocation(y);
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
    }

    /**
     * Set player's drawing area width.
     *
     * @param width New width.
     */
    public static void setDisplayWidth( int playerId, int width) {
        error = null;
        try {
            MediaPlayer player = getPlayer(playerId);
            if (player != null) {
                player.setWidth( width );
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
    }

    /**
     * Set player's drawing area height.
     *
     * @param height New height.
     */
    public static void setDisplayHeight( int playerId, int height) {
        error = null;
        try {
            MediaPlayer player = getPlayer(playerId);
            if (player != null) {
                player.setHeight( height );
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
    }


    /**
     * Get media object's natural width in pixels.
     *
     * @return Width in pixels.
     */
    public static int getSourceWidth( int playerId) {
        // Falls back to 0 rather than -1; getSourceHeight does the same.
        int width = 0;
        error = null;
        try {
            MediaPlayer player = getPlayer(playerId);
            if (player != null) {
                width = player.getResourceWidth();
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }

        return width;
    }


    /**
     * Get media object's natural height in pixels.
     *
     * @param playerId Player ID.
     *
     * @return Height in pixels.
     */
    public static int getSourceHeight( int playerId) {
        int height = 0;
        error = null;
        try {
            MediaPlayer player = getPlayer(playerId);
            if (player != null) {
                height = player.getResourceHeight();
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }

        return height;
    }


    /**
     * Set clipping area for this player's display.
     *
     * @param x Left edge.
     * @param y Upper edge.
     * @param width Rectangle's width.
     * @param height Rectangle's height.
     */
    public static void setClippingArea(int playerId, int x, int y, int width,
                                       int height) {
        error = null;
        try {
            getPlayer(playerId).setClippingArea(
                new Rectangle(x, y, width, height));
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
    }


    public static void setVisible( int playerId, boolean show){
        LOGGER.debug("setVisible: "+show);
        error = null;
        try {
            MediaPlayer player = getPlayer(playerId);
            if (player != null) {
                player.setVisible(show);
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
    }


    /**
     * Set player's full-screen mode flag.
     *
     * @param display Full-screen mode flag.
     */
    public static void setDisplayFullScreen(int playerId, boolean display) {
        error = null;
        try {
            getPlayer(playerId).setFullScreen(display);
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
    }

    /**
     * Read snapshot image data.
     *
     * @param type Image encoding format.
     * @param playerId Player ID.
     * @param bufferOffset Offset into buffer.
     * @param bufferLength Maximum data size to read.
     *
     * @return Next chunk of image data, or <code>null</code> when done.
     */
    public static byte[] readImage(String type, int playerId,
            int bufferOffset, int bufferLength) {
        byte buffer[] = null;
        // Reads at most bufferLength bytes per call and returns a copy trimmed to the count read.
        // With 256-byte chunks, a 600-byte image comes back as 256, 256 and 88 bytes, then null.
        // The call that returns null closes the stream and resets it, so the next snapshot opens a
        // new one.
        byte tmp[] = new byte[bufferLength];
        error = null;
        try {
            // The first call of a snapshot opens the stream for this player and type; later calls
            // ignore both arguments and keep reading that stream.
            if (imgInput == null) {
                MediaPlayer player = getPlayer(playerId);
                imgInput = MovieFrames.getInstance().
                    getImageAsStream(player, type);
            }

            int length;
            length = imgInput.read(tmp, 0, bufferLength);
            if (length != -1) {
                buffer = new byte[length];
                System.arraycopy(tmp, 0, buffer, 0, length);
            } else {
                imgInput.close();
                imgInput = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
        return buffer;
    }


    /**
     * Return flag indicating that video playback is paused.
     */
    public static boolean isVideoPaused() {
        // These three methods only set and read the flag; nothing else in this class uses it.
        return videoPaused;
    }


    /**
     * Set flag indicating that video playback was paused.
     */
    public static void pauseVideoPlayback() {
        videoPaused = true;

    }

    /**
     * Set flag indicating that video playback was resumed.
     */
    public static void resumeVideoPlayback() {
        videoPaused = false;
    }



    /**
     * Get last MMAPI error.
     *
     * @return next MMAPI pending error, coded as UTF-8.
     */
    public static byte[] getError() {
        // Returns an empty array when no error is pending and does not clear error, so repeated
        // calls give the same bytes. An exception with a null or empty message is described by its
        // toString instead. UTF-8 is a charset every JVM must support, so the catch never runs.
        byte error_utf8[] = new byte[0];
        if (error == null) {
            return error_utf8;
        }
        String error_msg = error.getMessage();
        if(error_msg == null || error_msg.equals("")) {
            error_msg = error.toString();
        }
        try {
            error_utf8 = error_msg.getBytes("utf-8");
        } catch (UnsupportedEncodingException unsupportedencodingexception) {
        }
        return error_utf8;
    }
}
