/*
 * Tests HttpServer with raw HTTP/1.0 requests over sockets. A file is served with its MIME type,
 * HEAD gives headers only, missing and out-of-root paths give 404, POST gives 405, and a busy
 * configured port makes the server take a higher one. A RequestListener collects each request
 * line, and MIMETypeHelper is checked for unknown suffixes. tearDown stops any server a test
 * started.
 */
package com.sun.kvem.tools.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.kvem.util.MIMETypeHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stopServing();
        }
    }

    /**
     * Sends the text as is and reads until the server closes the connection; the 10 s read timeout
     * keeps a server that never closes from hanging the test.
     */
    private String request(String text) throws Exception {
        Socket socket = new Socket("127.0.0.1", server.getPort());
        socket.setSoTimeout(10000);
        OutputStream out = socket.getOutputStream();
        out.write(text.getBytes("ISO-8859-1"));
        out.flush();
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            reply.write(b);
        }
        socket.close();
        return reply.toString("ISO-8859-1");
    }

    @Test
    public void servesFilesWithTheirTypesOnTheNextPortWhenItsOwnIsBusy() throws Exception {
        File root = folder.newFolder("apps");
        FileOutputStream jar = new FileOutputStream(new File(root, "app.jar"));
        jar.write("jar bytes".getBytes());
        jar.close();
        new FileOutputStream(new File(root, "style.css")).close();
        // Keeps a free port open so the server's configured port is already taken when it starts.
        ServerSocket busy = new ServerSocket(0);
        server = new HttpServer(new ServerConfiguration(busy.getLocalPort(), root, "localhost"));
        final List<String> requests = new ArrayList<String>();
        server.addRequestListener(new RequestListener() {
            public void notifyRequest(String request) {
                // Trimming drops any trailing line ending, so the entry can be compared with the
                // bare request line.
                requests.add(request.trim());
            }

            public void notifyResponse(String message) {
            }
        });
        // start is called while holding the server's monitor, so any notify on the server from
        // another thread cannot arrive before wait releases it; wait gives up after 10 s.
        synchronized (server) {
            server.start();
            server.wait(10000);
        }
        assertTrue(server.getPort() > busy.getLocalPort());
        busy.close();

        String get = request("GET /app.jar HTTP/1.0\r\n\r\n");
        assertTrue(get, get.startsWith("HTTP/1.0 200"));
        assertTrue(get.contains("Content-type: application/java-archive"));
        // The body follows the blank line that ends the headers and is the 9 file bytes, which
        // HEAD reports as Content-length: 9 without sending them.
        assertTrue(get.endsWith("\r\n\r\njar bytes"));
        String head = request("HEAD /app.jar HTTP/1.0\r\n\r\n");
        assertTrue(head.contains("Content-length: 9") && !head.contains("jar bytes"));
        assertTrue(request("GET /style.css HTTP/1.0\r\n\r\n").contains("Content-type: text/css"));
        // The query string is not part of the file name, so app.jar is still served.
        assertTrue(request("GET /app.jar?mesdk.original.url=%2Fa%2Fapp.jar HTTP/1.0\r\n\r\n").endsWith("jar bytes"));
        assertTrue(request("GET /missing.jad HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 404"));
        // A path climbing out of the root gets 404, like a missing file.
        assertTrue(request("GET /../outside HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 404"));
        String post = request("POST /app.jar HTTP/1.0\r\nContent-Length: 5\r\n\r\nhello");
        assertTrue(post, post.startsWith("HTTP/1.0 405"));
        assertEquals("GET /app.jar HTTP/1.0", requests.get(0));
        // Each of the seven requests above, POST included, reaches the listener.
        assertEquals(7, requests.size());
    }

    @Test
    public void looksUpTypesItDoesNotKnowInTheMimeTable() {
        assertEquals("text/xml", MIMETypeHelper.getMIMEType("xml"));
        // An unknown suffix gives an empty string, not null.
        assertEquals("", MIMETypeHelper.getMIMEType("nosuchsuffix"));
    }
}
