/*
 * Wraps a Player and forwards playback, timing, rate and volume calls to it, casting it to
 * VideoPlayer for the frame, size, position and screen calls. Visibility and the clipping area are
 * kept here rather than in the wrapped player. Identity rests on the player id alone, so the
 * wrapper can serve as a map key for the frame painter.
 */
package com.sun.mmedia;

import com.sun.kvem.ScreenSpi;

import java.awt.Rectangle;
import java.awt.image.ImageProducer;

public class MediaPlayer implements VideoPlayer {

    /**
     * Every call that casts this to VideoPlayer throws ClassCastException when it is audio-only,
     * so isVideo should be checked before using those calls.
     */
    private Player player;
    /**
     * Tracked only here and false until setVisible(true); the painter skips players whose flag is
     * false.
     */
    private boolean visible;
    /**
     * Held relative to the movie bounds rather than the surface; null means no clipping.
     */
    private Rectangle movieClippingArea;
    private int playerId;

    public MediaPlayer(Player player, int playerId) {
        this.player = player;
        this.playerId = playerId;
    }

    public void init(byte[] b, String type) throws MediaException {
        player.init(b, type);
    }

    public void init(String loc, String type) throws MediaException {
        player.init(loc, type);
    }

    public void start() throws MediaException {
        player.start();
    }

    public void resume() throws MediaException {
        player.resume();
    }

    public void stop() throws MediaException {
        player.stop();
    }

    public void close() throws MediaException {
        player.close();
        // Runs only after the player closes; if close throws, the visible flag keeps its old
        // value.
        setVisible(false);
    }

    public void setMediaTime(long now) throws MediaException {
        player.setMediaTime(now);
    }

    public long getMediaTime() throws MediaException {
        return player.getMediaTime();
    }

    public long getDuration() throws MediaException {
        return player.getDuration();
    }

    /**
     * Frame mapping, skip and seek need a video player; on an audio-only player the cast fails
     * with ClassCastException.
     */
    public long mapFrameToTime(int frame) {
        return ((VideoPlayer)player).mapFrameToTime(frame);
    }

    public int mapTimeToFrame(long time) {
        return ((VideoPlayer)player).mapTimeToFrame(time);
    }

    public int skip(int frames) throws MediaException {
        return ((VideoPlayer)player).skip(frames);
    }

    public int seek(int frame) throws MediaException {
        return ((VideoPlayer)player).seek(frame);
    }

    public void setRate(long rate) throws MediaException {
        player.setRate(rate);
    }

    public long getRate() throws MediaException {
        return player.getRate();
    }

    public void setVolume(long v) throws MediaException {
        player.setVolume(v);
    }

    public long getVolume() throws MediaException {
        return player.getVolume();
    }

    public boolean isMuted() throws MediaException {
        return player.isMuted();
    }

    public void setMuted(boolean mute) throws MediaException {
        player.setMuted(mute);
    }

    public boolean isStopped() {
        return player.isStopped();
    }

    public ImageProducer getImageProducer() {
        return ((VideoPlayer)player).getImageProducer();
    }

    public int getResourceWidth() {
        return ((VideoPlayer)player).getResourceWidth();
    }
    public int getResourceHeight() {
        return ((VideoPlayer)player).getResourceHeight();
    }
    public boolean isFullScreen() {
        return ((VideoPlayer)player).isFullScreen();
    }

    public boolean isVisible() {
        return visible;
    }
    public void setFullScreen(boolean full) {
        ((VideoPlayer)player).setFullScreen(full);
    }
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    public void setWidth(int width) {
        ((VideoPlayer)player).setWidth(width);
    }
    public void setHeight(int height) {
        ((VideoPlayer)player).setHeight(height);
    }
    public void setXLocation(int xLoc) {
        ((VideoPlayer)player).setXLocation(xLoc);
    }
    public void setYLocation(int yLoc) {
        ((VideoPlayer)player).setYLocation(yLoc);
    }

    public Rectangle getMovieBounds() {
        return ((VideoPlayer)player).getMovieBounds();
    }

    public Rectangle getClippingArea() {
        // Returns the stored rectangle itself, so changes made to it affect later painting.
        return movieClippingArea;
    }

    public void setClippingArea(Rectangle area) {
        movieClippingArea = area;
    }

    public int getPlayerId() {
        return playerId;
    }

    public boolean isVideo() {
        // Tells whether the VideoPlayer casts in this class can succeed.
        return player instanceof VideoPlayer;
    }

    /**
     * Two wrappers are equal whenever their ids match, whatever player each wraps; hashCode
     * returns the same id so hash maps stay consistent.
     */
    public boolean equals(Object obj) {

        if(obj == null || !(obj instanceof MediaPlayer)) {
            return false;
        }

        return ((MediaPlayer)obj).playerId == playerId;
    }

    public int hashCode() {
        return playerId;
    }

    /**
     * Unlike the other video calls, this one is silently ignored for a non-video player.
     */
    public void setScreen(ScreenSpi screen) {
        if (player instanceof VideoPlayer) {
            ((VideoPlayer)player).setScreen(screen);
        }
    }
    
    public Player getPlayer() {
        return player;
    }
}
