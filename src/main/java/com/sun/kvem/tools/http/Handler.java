/*
 * Serves static files over HTTP/1.0 as a pooled worker thread owned by HttpServer, handling one
 * connection at a time. The server hands over an accepted socket with setSocket, which wakes run.
 * run calls handleClient, which reads the raw request into a 2048-byte buffer, tells the
 * listeners, checks the method, maps the path under the server's root directory and answers with a
 * header and, for GET, the file bytes. After each client the thread clears its socket and
 * registers itself with the server as idle again. It then waits for the next socket until
 * stopHandling ends the loop.
 */
package com.sun.kvem.tools.http;

import com.sun.kvem.util.MIMETypeHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class Handler extends java.lang.Thread {
    private final static Logger LOGGER = Logger.getLogger(Handler.class);

    /**
     * Sets the size of the request read buffer and of the file copy chunk. A request is read up to
     * this many bytes only, so anything beyond that is never seen.
     */
    public static final int BUFFER_SIZE = 2048;

    public static final byte[] EOL = {(byte)'\r', (byte)'\n' };
    /* HTTP response. */
    public static final int HTTP_OK = 200;

    public static final int HTTP_NOT_FOUND = 404;

    public static final int HTTP_BAD_METHOD = 405;

    /**
     * setSoTimeout treats zero as no limit, so reads on the client socket block until data
     * arrives.
     */
    public static final int DEFAULT_TIMEOUT = 0;

    /**
     * Built once when the class loads and consulted first by getContentType.
     */
    public static final Map MIME_TYPES = createMimeTypesMap();

    private Socket socket;

    private HttpServer server;

    private volatile boolean keepRunning = true;

    /**
     * The server passes its own list, so listeners added to the server later also reach this
     * handler.
     */
    private List<RequestListener> listeners;

    public Handler(HttpServer server) {
        this(server, "HTTP Request handler");
    }

    /* One request handler */
    public Handler(HttpServer server, String name) {
        super(name);
        this.server = server;
    }

    public static Map createMimeTypesMap() {
        HashMap map = new HashMap();
        // The empty key covers names that end in a dot: "file." gives the suffix "" and so
        // content/unknown.
        map.put("", "content/unknown");

        map.put("htm", "text/html");
        map.put("html", "text/html");
        map.put("text", "text/plain");
        map.put("txt", "text/plain");

        map.put("jad", "text/vnd.sun.j2me.app-descriptor");
        map.put("jar", "application/java-archive");

        map.put("png", "image/png");
        map.put("gif", "image/gif");
        map.put("jpg", "image/jpeg");
        map.put("mpg", "video/mpeg");
        map.put("wav", "audio/x-wav");
        map.put("mid", "audio/midi");
        map.put("jts", "audio/jts");
        map.put("jpp", "text/vnd.sun.pay.provision");

        return map;
    }

    /**
     * The server calls this with an accepted socket, and run calls it with null after each client;
     * notify wakes run from wait(). run holds this monitor except while inside wait(), so a caller
     * blocks until the handler is idle.
     */
    public synchronized void setSocket(Socket socket) {
        this.socket = socket;
        notify();
    }

    /**
     * Wakes the waiting thread so run sees keepRunning as false and leaves its loop. Like
     * setSocket, this waits until any client in progress has finished.
     */
    public synchronized void stopHandling() {
        keepRunning = false;
        notify();
    }

    public synchronized void run() {
        while (true) {
            // wait() releases the monitor so setSocket or stopHandling can get in. An interrupt
            // just re-checks the condition.
            while ((socket == null) && keepRunning) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    continue;
                }
            }
            // A stop ends the loop even when a socket has also been set.
            if ( keepRunning == false ) {
                break;
            }
            try {
                handleClient();
            } catch (Exception ex) {
                LOGGER.error(ex, ex);
            }
            // done with client
            setSocket(null);
            // Registering again after clearing the socket lets the server give this same thread
            // the next connection.
            server.addIdleHandler(this);
        }
    }

    /**
     * Sets up request listeners to notify when request comes.
     * @param src {@link List} of {@link RequestListener}.
     */
    public void setRequestListeners(List<RequestListener> src) {
        listeners = src;
    }

    private void handleClient() throws IOException {
        LOGGER.info("Handling client request");
        InputStream is = new BufferedInputStream(socket.getInputStream());
        PrintStream ps = new PrintStream(socket.getOutputStream());

        socket.setSoTimeout(Handler.DEFAULT_TIMEOUT);
        socket.setTcpNoDelay(true);

        try {
            // Read the request

            Request request = null;
            int read = 0;
            byte[] buf = new byte[BUFFER_SIZE];
            // Each pass appends at offset read, until the buffer is full or shouldKeepReading
            // finds a complete request.
            while(read < BUFFER_SIZE)
            {
                int count = is.read(buf, read, BUFFER_SIZE - read);
                if(count == -1)  {  // socket was closed
                    // Nothing is answered here, but the finally block still closes the socket.
                    return;
                }
                read += count;
                if (request == null) {
                    request = new Request();
                }
                // The whole buffer is decoded each time, so unfilled positions appear as NUL
                // characters. shouldKeepReading relies on this to tell whether the body has
                // arrived.
                request.data = new String(buf);

                LOGGER.debug("Request: " + request.data);

                if(shouldKeepReading(request) == false)  {
                    break;
                }
            }
            if (request == null) {
                return;
            }
            // Listeners see the raw request text before it is validated.
            if (listeners != null) {
                for (RequestListener listener : listeners) {
                    listener.notifyRequest(request.data);
                }
            }
            // The first token is the method and the second the path: "GET /a/b.jad HTTP/1.0" gives
            // GET and /a/b.jad.
            StringTokenizer tok = new StringTokenizer(request.data, " ");
            String type = tok.nextToken();

            if (isInvalidRequestType(type)) {
                notifyResponse("Invalid request type: " + type);
                respondToInvalidRequest(type, ps);
                return;
            }

            File targ = parseDest(tok.nextToken());

            // A path that resolves outside the root gets a 404 header, and the file is never
            // opened.
            if (!isWithinRoot(targ)) {
                LOGGER.info("Request was mapped outside of the root directory: " + targ);
                notifyResponse(String.format("Request was mapped outside of the root directory: %s", targ));
                sendHeader(true, ps);
                return;
            }

            LOGGER.info("Request was mapped to the file " + targ);
            notifyResponse(String.format("Request was mapped to the %s file %s",
                (targ.exists() ? "existing" : "non-existing"), targ));
            respond(type, targ, ps);
        } finally {
            // Runs on every exit, including the early returns, so the connection is closed after
            // each request.
            ps.close();
            socket.close();
        }
    }

    private void respondToInvalidRequest(String type, PrintStream ps) throws IOException {
        // Unsupported request - Error
        ps.print("HTTP/1.0 " + HTTP_BAD_METHOD + " Request '" + type + "' not supported.");
        ps.write(EOL);
        ps.write(EOL);
        ps.flush();
    }

    /**
     * Returns false once the request is complete. With no parsed Content-Length, a blank line
     * (CRLFCRLF, CRCR or LFLF) ends the request. Otherwise the body must be present as well.
     */
    private boolean shouldKeepReading(Request request) {

        parseContentLength(request);
        if(request.contentLength == 0)  {  // this condition is needed because some client doesn't specify content-length in request
            if(request.data.indexOf(("\r\n\r\n")) != -1 || request.data.indexOf("\r\r") != -1 || request.data.indexOf("\n\n") != -1)
                return false;
            else
                return true;
        }
        else if (request.contentLength <= 0) {
            return true;
        }

        // The body starts after the blank line; reading goes on while its last byte is missing.
        int fo = request.data.indexOf("\r\n\r\n");
        // fo is the start of the body, found by trying CRLFCRLF, then CRCR, then LFLF. For
        // example, CRLFCRLF found at index 40 gives fo 44.
        fo = fo != -1 ? fo + 4 : request.data.indexOf("\r\r") != -1 ? request.data.indexOf("\r\r") + 2 : request.data.indexOf("\n\n") + 2;
        // With fo 44 and a Content-Length of 12, the last body character is at index 55. If that
        // position is still NUL from the unfilled buffer, more bytes are needed.
        if(fo + request.contentLength > request.data.length() || request.data.charAt(fo + request.contentLength - 1) == 0) {
            return true;
        }
        request.content = request.data.substring(fo, fo+request.contentLength);
        return false;
    }

    /**
     * Leaves contentLength unchanged when there is no header, or no line end after it.
     */
    private void parseContentLength(Request request) {
        int contentLength = -1;
        int index = request.data.indexOf("Content-Length:");
        LOGGER.debug("index: " + index);
        if(index != -1) {
            // The value ends at the next LF, or at the next CR if no LF follows. For a CRLF
            // ending, last is moved back one so the CR is left out.
            int last = request.data.indexOf("\n", index);
            if(last != -1 || (last = request.data.indexOf('\r', index)) != -1) {
                if (request.data.charAt(last) == '\n' && request.data.charAt(last - 1) == '\r') {
                    last--;
                }
                // Skips the 15-character header name and one space: "Content-Length: 12\r\n"
                // yields "12". A value that is not an integer makes parseInt throw, and run logs
                // the exception.
                String header = request.data.substring(index+16, last);
                LOGGER.debug("Content-Length header: " + header);
                contentLength = Integer.parseInt(header);
            }
        }
        if (contentLength >= 0) {
            request.contentLength = contentLength;
        }
    }

    private void respond(
        String type,
        File targ, PrintStream ps)
        throws IOException {
        boolean badFile;
        badFile = targ.exists() == false;
        LOGGER.info("Requested file exists: " + !badFile);
        // Only HEAD and GET get this far, because handleClient rejects every other method first.
        if (type.equals("HEAD")) {
            // Simple HEAD request
            sendHeader(badFile, ps);
            if (badFile == false) {
                if (targ.isDirectory() == false) { // don't send info for directories
                    ps.print("Content-length: " + targ.length());
                    ps.write(EOL);

                    String targName = targ.getName();
                    ps.print("Content-type: " + getContentType(targName));
                }
            }

            ps.write(EOL);
            ps.write(EOL);
        } else if (type.equals("GET")) {
            // Simple GET request
            sendHeader(badFile, ps);
            // sendHeader has already written the error body for a missing file.
            if (badFile) {
                return;
            }
            sendFile(targ, ps);
        }
    }

    /**
     * Maps the URL path under the root directory. The leading separator is dropped so that
     * File(root, path) stays relative to root. The query string is dropped and the path decoded
     * (ServerRunner encodes the file name and adds the original URL as the query).
     */
    private File parseDest(String req) {
        String targWithPath;
        // For example, "/apps/My%20App.jad?u=x" becomes "apps/My App.jad" on a system that uses /
        // as the separator, and is then joined to the root.
        int query = req.indexOf('?');
        try {
            req = java.net.URLDecoder.decode(query < 0 ? req : req.substring(0, query), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 is always there
        }
        targWithPath = req.replace('/', File.separatorChar);
        if (targWithPath.startsWith(File.separator)) {
            targWithPath = targWithPath.substring(1);
        } // if
        return new File(server.getRootDirectory(), targWithPath);
    }

    private boolean isWithinRoot(File targ) {
        try {
            // Canonical paths resolve .. and links, so the check is made on the real location.
            String rootPath = new File(server.getRootDirectory(), "").getCanonicalPath();
            String targPath = targ.getCanonicalPath();
            // The trailing separator stops a sibling such as /srv/root2 from matching the root
            // /srv/root.
            String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
            return targPath.equals(rootPath) || targPath.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the root.
            return false;
        }
    }

    private boolean isInvalidRequestType(String type) throws IOException {
        // Method names are compared case-sensitively, so "get" is rejected.
        if (!type.equals("GET") && !type.equals("HEAD")) {
            return true;
        }

        return false;
    }

    /**
     * For an existing file the header block is left open so the caller can add Content-* lines.
     * For a missing file, a blank line and a short error body follow at once.
     */
    private void sendHeader(
        boolean badFile,
        PrintStream ps)
        throws IOException {
        int rCode;
        if (badFile) {
            rCode = HTTP_NOT_FOUND;
        } else {
            rCode = HTTP_OK;
        }

        ps.print("HTTP/1.0 " + rCode + " OK");
        ps.write(EOL);
        ps.print("Server: WTK HTTP server");
        ps.write(EOL);
        ps.print("Date: " + new Date());
        ps.write(EOL);
        if (badFile) {
            ps.write(EOL);
            ps.println("Error ...\n");
        }
    }

    private void sendFile(
        File targ,
        PrintStream ps)
        throws IOException {
        // Directories get no Content-* lines here and, further down, no body.
        if (targ.isDirectory() == false) {
            ps.print("Content-length: " + targ.length());
            ps.write(EOL);

            ps.print("Last Modified: " + new Date(targ.lastModified()));
            ps.write(EOL);

            String targName = targ.getName();
            ps.print("Content-type: " + getContentType(targName));
            ps.write(EOL);
        }

        // This blank line ends the header block before the file bytes.
        ps.write(EOL);

        if (targ.isDirectory()) {
            return;
        }
        InputStream is = new FileInputStream(targ.getAbsolutePath());
        byte[] buffer = new byte[BUFFER_SIZE];
        int N;

        try {
            while ((N = is.read(buffer)) > 0) {
                ps.write(buffer, 0, N);
            } // while
        } finally {
            is.close();
        }
    }

    /**
     * Looks up the text after the last dot in MIME_TYPES, then falls back to MIMETypeHelper, then
     * to unknown/unknown. The table is used only when the dot comes after index 0, so ".png" and
     * names with no dot go straight to MIMETypeHelper. With no dot, the whole name is passed.
     */
    private String getContentType(String fileName) {
        String result = null;

        // Determine Content-Type
        int suffPos = fileName.lastIndexOf('.');
        String suff = fileName.substring(suffPos + 1);
        if (suffPos > 0) {
            result = (String) MIME_TYPES.get(suff);
        }
        if (result == null) {
            result = MIMETypeHelper.getMIMEType(suff);
        }
        if (result == null || "".equals(result)) {
            result = "unknown/" + "unknown";
        }

        return result;
    }

    /**
     * Reports to the listeners how the request was handled, such as which file it was mapped to.
     */
    private void notifyResponse(String msg) {
        if (listeners != null) {
            for (RequestListener listener : listeners) {
                listener.notifyResponse(msg);
            }
        }
    }

    /**
     * Parse state for one request: data is the decoded buffer, contentLength stays 0 unless a
     * header is parsed, and content is set only once the whole body has been read.
     */
    class Request {
        int contentLength;
        String data;
        String content;
    }
}
