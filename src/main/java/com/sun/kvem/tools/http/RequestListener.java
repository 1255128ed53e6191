package com.sun.kvem.tools.http;

/**
 * Told of each request the HTTP server receives and of how it answered.
 */
public interface RequestListener {
    /**
     * @param request the text of the request as it arrived
     */
    void notifyRequest(String request);

    void notifyResponse(String message);
}
