/*
 * Maps integer handles to pending players and forwards each playback, display and snapshot call to
 * MediaBridge. createSoundPlayer and createVideoPlayer check the URL, store a PlayerData under a
 * new handle and return that handle without building a real player. The first call that needs the
 * real player goes through idToPlayerId. That call has PlayerData stage its buffered bytes and URL
 * in MediaBridge, create the player and cache the returned id. So doBuffering must come before any
 * call that resolves the id, and close is the only call that drops a handle.
 */
package com.sun.mmedia;

import com.sun.jme.toolkit.util.MessagePrinter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * JavaCall bridge.
 */
public class JavaCallBridge {

    private static final Logger LOGGER = Logger.getLogger(JavaCallBridge.class);
    /**
     * Incremented before use, so the first handle is 1 and a successful create never returns the
     * -1 failure value.
     */
    private static int counter = 0;

    /**
     * Holds what is needed to build one real player later: its kind, MIME type, URL and any bytes
     * buffered before creation.
     */
    static class PlayerData{
        private boolean isVideo = false;
        /**
         * Stays -1 until initPlayer succeeds, and getPlayerId treats -1 as the not-yet-created
         * marker.
         */
        private int playerId = -1;
        private String mediaType;
        private String URL;
        private ByteArrayOutputStream resourceData = new ByteArrayOutputStream();

        PlayerData(String mediaType, String url, boolean isVideo){
            this.mediaType = mediaType;
            this.URL = url;
            this.isVideo = isVideo;
        }

        public void doBuffering(byte[] data){
            try {
                resourceData.write(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Stages this handle's bytes in MediaBridge's shared static buffer and its URL in
         * MediaBridge's single URL slot, then creates a player of the right kind, which consumes
         * and clears that staging. Both steps must run together in this order, because MediaBridge
         * has one staging slot for all players. An empty buffer is not staged, so the player is
         * built from the URL.
         */
        private int initPlayer(){
            if(resourceData.toByteArray().length > 0){
                MediaBridge.writeData( resourceData.toByteArray() );
            }
            MediaBridge.setUrl(URL);
            if(isVideo){
                return MediaBridge.createVideo(mediaType);
            } else {
                return MediaBridge.createSound(mediaType);
            }
        }

        public int getPlayerId() {
            // A -1 result is not cached, so each later call on this handle tries to create the
            // player again.
            if(playerId == -1){
                playerId = initPlayer();
            }
            return playerId;
        }
    }

    /**
     * Keyed by the handles from createPlayer; each entry lives until close removes it.
     */
    private static Hashtable<Integer, PlayerData> handleToPlayerId = new Hashtable<Integer, PlayerData>();

    private static MessagePrinter messagePrinter;

    /**
     * Writes a static field, so a printer set through any instance serves every put_status_string
     * call.
     */
    public void setMessagePrinter(MessagePrinter printer) {
        messagePrinter = printer;
    }

    public static long createSoundPlayer(String mediaType, String url) {
        return createPlayer(mediaType, url, false);
    }

    public static long createVideoPlayer(String mediaType, String url) {
        return createPlayer(mediaType, url,true);
    }

    private static long createPlayer(String mediaType, String url,boolean isVideo) {
        LOGGER.debug("JavaCallBridge.createPlayer "+url);

            // A null URL or one starting with capture: skips all checks and is stored unchanged.
            if(null != url && !url.startsWith("capture:")){
                if(MediaBridge.isFileURL(url) ){
                    try {
                        // Rewrites the file URL under the emulator's file system directory; a path
                        // resolving outside it, or one that cannot be resolved, ends in the -1
                        // handle.
                        url = MediaBridge.resolveFileURL(url);
                    } catch (IllegalArgumentException e) {
                        LOGGER.debug("JavaCallBridge.createPlayer "+e.getMessage());
                        return -1;
                    }
                }
                if(!isValidURL(url)){
                    return -1;
                }
            }

        counter++;
        handleToPlayerId.put(counter, new PlayerData(mediaType, url, isVideo));

        // handle -1 means "Fail to create a player for the resource";
        // the real player is created lazily on first use.
        return counter;
    }

    private static boolean isValidURL(String url) {
        boolean valid = true;
        if(MediaBridge.isFileURL(url)){
            File fl = new File(url.substring(MediaBridge.FILE_PROTOCOL_LENGTH));
            if(!fl.exists()){
                valid = false;
            }
        } else if(MediaBridge.isHttpURL(url)){
            try {
                new URL(url).openConnection().getInputStream().close();
            } catch (MalformedURLException e){
                valid = false;
            } catch (IOException e) {
                valid = false;
            }
        } else {
            valid = false;
        }
        
        LOGGER.debug("JavaCallBridge.isValidURL "+valid);
        return valid;
    }

    /**
     * An id never issued, or already closed, has no entry, so the lookup yields null and the call
     * throws NullPointerException.
     */
    private static int idToPlayerId(int id) {
        return ((PlayerData) handleToPlayerId.get(id)).getPlayerId();
    }

    public static void doBuffering(int id, byte[] data) {
       handleToPlayerId.get(id).doBuffering(data);
    }

    public static long getDuration(int id) {
        // In the handle's time, like getTime; an unknown duration stays -1.
        long duration = MediaBridge.getDuration(idToPlayerId(id));
        // For example 5000000 from MediaBridge becomes 5000.
        return duration < 0 ? duration : duration / 1000;
    }

    public static long getTime(int id) {
        // MediaBridge's -1 error result becomes 0 here, since integer division truncates toward
        // zero; 2500000 becomes 2500.
        return MediaBridge.getMediaTime(idToPlayerId(id)) / 1000;
    }

    public static void setTime(int id, long time) {
        // Inverse of getTime: 2500 is sent as 2500000.
        MediaBridge.setMediaTime(idToPlayerId(id), time * 1000);
    }

    public static void close(int id) {
        // A handle whose player was never created gets one here only to close it; the entry is
        // removed afterwards, so later calls on the handle throw.
        MediaBridge.close(idToPlayerId(id));
        handleToPlayerId.remove(id);
    }

    public static void start(int id) {
        LOGGER.debug("JavaCallBridge.start() player "+id);
        MediaBridge.start(idToPlayerId(id));
    }

    public static void stop(int id) {
        MediaBridge.stop(idToPlayerId(id));
    }

    public static void setDisplayX(int id, int x) {
        MediaBridge.setDisplayX(idToPlayerId(id), x);
    }

    public static void setDisplayY(int id, int y) {
        MediaBridge.setDisplayY(idToPlayerId(id), y);
    }

    public static void setDisplayWidth(int id, int width) {
        MediaBridge.setDisplayWidth(idToPlayerId(id), width);
    }

    public static void setDisplayHeight(int id, int height) {
        MediaBridge.setDisplayHeight(idToPlayerId(id), height);
    }

    public static int getSourceWidth(int id) {
        return MediaBridge.getSourceWidth(idToPlayerId(id));
    }

    public static int getSourceHeight(int id) {
        return MediaBridge.getSourceHeight(idToPlayerId(id));
    }

    public static void setVisible(int id, boolean show) {
        LOGGER.debug("JavaCallBridge.setVisible() "+show);
        MediaBridge.setVisible(idToPlayerId(id), show);
    }

    public static void setDisplayFullScreen(int id, boolean fullscreen) {
        MediaBridge.setDisplayFullScreen(idToPlayerId(id), fullscreen);
    }

    public static void setRate(int id, int i) {
        MediaBridge.setRate(idToPlayerId(id), i);
    }

    public static int getRate(int id) {
        // Narrows MediaBridge's long rate to int; its -1 error value passes through unchanged.
        return (int) MediaBridge.getRate(idToPlayerId(id));
    }

    public static int getMaxRate(int id) {
        // Fixed bounds returned for every handle, independent of id and of the real player.
        return 800000;
    }

    public static int getMinRate(int id) {
        return 10000;
    }

    public static void setVolume(int id, int level) {
       MediaBridge.setVolume(idToPlayerId(id), level);
    }

    public static int mapFrameToTime(int id, int frame) {
        return (int) MediaBridge.mapFrameToTime(idToPlayerId(id), frame);
    }

    public static int mapTimeToFrame(int id, int time) {
        return MediaBridge.mapTimeToFrame(idToPlayerId(id), time);
    }

    public static int seek(int id, int time) {
        return MediaBridge.seek(idToPlayerId(id), time);
    }

    public static int skip(int id, int time) {
        return MediaBridge.skip(idToPlayerId(id), time);
    }

    public static void setVideoAlpha(boolean visible, int alpha){
        // Acts on the shared MovieFrames instance, not on any one handle.
        MovieFrames.getInstance().setVideoAlpha(visible, alpha);
    }

    public static void resume(int id) {
        MediaBridge.resume(idToPlayerId(id));
    }

    public static byte[] snapshot(int id, String url) {
        // Parse URL to retrieve imagename
        byte[] chunk;
        // Keeps only the parameters after the first '?' ("encoding=png&quality=80"). With no '?',
        // indexOf gives -1 and the whole string is kept.
        if(url != null) {
            url = url.substring(url.indexOf("?") + 1, url.length());
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // readImage returns chunks of up to 256 bytes from one shared image stream, then null once
        // the stream is exhausted or a read fails, so a failure on the first read yields an empty
        // array. The trimmed parameter string is passed as the image type.
        while ((chunk = MediaBridge.readImage( url, idToPlayerId(id), 0, 256)) != null) {
            baos.write(chunk,0,chunk.length);
        }

        return baos.toByteArray();
    }

        /**
         * Prints a status message through the configured message printer, if any.
         * @param message status message
         */
        public static void put_status_string(String message) {
            // Messages are dropped until setMessagePrinter has been called.
            if(messagePrinter != null) {
                messagePrinter.printMessage(message);
            }
        }
}
