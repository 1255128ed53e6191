/*
 * Contract for a media player that loads content from a byte array or a locator string with a MIME
 * type, then controls playback, media time, duration, rate, volume and muting. Every method except
 * isStopped declares MediaException, so callers must handle failure on nearly every call.
 */
package com.sun.mmedia;

public interface Player {

    public void init(byte[] data, String MIMEType)
        throws MediaException;
    
    public void init(String locator, String MIMEType)
        throws MediaException;

    public void start() throws MediaException;
    public void stop() throws MediaException;
    
    public void close() throws MediaException;

    public void setMediaTime(long time) throws MediaException;
    public long getMediaTime() throws MediaException;

    public long getDuration() throws MediaException;

    public void setRate(long rate) throws MediaException;
    public long getRate() throws MediaException;

    public void setVolume(long l) throws MediaException;
    public long getVolume() throws MediaException;

    /**
     * The only method here without a checked exception, so it can be polled without a handler.
     */
    public boolean isStopped();
    public void resume() throws MediaException;

    public boolean isMuted() throws MediaException;
    public void setMuted(boolean value) throws MediaException;

}
