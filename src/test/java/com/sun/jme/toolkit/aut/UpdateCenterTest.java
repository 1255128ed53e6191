/*
 * Tests UpdateCenter's version check against an HTTP server inside this JVM on a loopback port;
 * for each request the server's handler returns the same body, which offers version 1.1. setUp
 * attaches an appender that records each UpdateCenter log event as its level plus message in the
 * shared log list. tearDown removes that appender, stops the server and restores user.home. check
 * points user.home at a fresh temporary folder, builds a work directory under it, runs one check
 * and returns the .stmp file the tests expect there.
 */
package com.sun.jme.toolkit.aut;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.jme.toolkit.environment.WorkdirHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateCenterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the appender with strings like "INFO New version: ...", the level, a space, then
     * the rendered message, so tests can match whole entries or search the joined text.
     */
    private final List<String> log = new ArrayList<String>();
    private final AppenderSkeleton appender = new AppenderSkeleton() {
        protected void append(LoggingEvent event) {
            log.add(event.getLevel() + " " + event.getRenderedMessage());
        }

        public void close() {
        }

        // No layout is needed because append builds each string itself from the event.
        public boolean requiresLayout() {
            return false;
        }
    };
    private HttpServer site;
    private String home;

    @Before
    public void setUp() throws Exception {
        // Saved so tearDown can restore it, since every call to check overwrites user.home.
        home = System.getProperty("user.home");
        Logger.getLogger(UpdateCenter.class).addAppender(appender);
        // Setting INFO makes sure INFO events reach the appender whatever level the logger would
        // otherwise inherit.
        Logger.getLogger(UpdateCenter.class).setLevel(Level.INFO);
        // Port 0 takes any free port; the tests read the real one back through
        // getAddress().getPort(). A backlog of 0 uses the system default.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/update", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Only win32 keys are served; the 1.0 check is expected to log exactly this
                // version and URL.
                byte[] body = "version-win32=1.1\nurl-win32=http://127.0.0.1/new.zip\n".getBytes();
                // The content length is the exact byte count of the body, so the response is a
                // fixed-length one.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        site.start();
    }

    @After
    public void tearDown() {
        site.stop(0);
        Logger.getLogger(UpdateCenter.class).removeAppender(appender);
        System.setProperty("user.home", home);
    }

    private File check(String version, int port) throws Exception {
        // Each call gets a new empty home, so no timestamp from an earlier check is left in the
        // work directory.
        System.setProperty("user.home", folder.newFolder().getPath());
        WorkdirHelper helper = new WorkdirHelper();
        helper.setToolkitsDirectory("t");
        helper.setReleaseDirectory("r");
        helper.setWorkDirectory("w");
        // The work directory exists before the run, and the returned .stmp file is looked up
        // inside it.
        helper.workDirectory().mkdirs();
        UpdateCenter center = new UpdateCenter();
        center.setWorkdirHelper(helper);
        center.setVersion(version);
        center.setUpdateTimeout(2000);
        // Both %s slots are filled in by UpdateCenter; the handler ignores the query because the
        // /update context matches on the path alone.
        center.setUrl("http://127.0.0.1:" + port + "/update?id=%s&version=%s");
        center.create();
        center.run();
        return new File(helper.workDirectory(), ".stmp");
    }

    @Test
    public void reportsANewerVersionOnlyAndRecordsTheCheck() throws Exception {
        File timestamp = check("1.0", site.getAddress().getPort());
        assertTrue(log.toString(), log.contains("INFO New version: \"1.1\" is available from: http://127.0.0.1/new.zip"));
        // The timestamp file is expected to hold an id that Utils.isUIDValid accepts.
        assertTrue(Utils.isUIDValid(new String(java.nio.file.Files.readAllBytes(timestamp.toPath()))));

        log.clear();
        // Asking as version 1.1, the same as served, must log nothing at all, not even an error.
        check("1.1", site.getAddress().getPort());
        assertTrue(log.toString(), log.isEmpty());

        // The port is read before the server stops, so the third check targets a port where
        // nothing listens.
        int closed = site.getAddress().getPort();
        site.stop(0);
        check("1.0", closed);
        assertFalse(log.toString(), log.toString().contains("New version"));
        // A failed connection must show up as a read error and must not be reported as a newer
        // version.
        assertTrue(log.toString(), log.toString().contains("Error reading stream"));
    }

    @Test
    public void theInstallationIdIsReadBackFromTheRegistry() throws Exception {
        // The registry file sits in the temporary root, which both checks share, while each check
        // gets its own new home folder.
        System.setProperty("windows.registry", new File(folder.getRoot(), "registry").getPath());
        try {
            String first = new String(java.nio.file.Files.readAllBytes(check("1.0", site.getAddress().getPort()).toPath()));
            // a work folder of its own, with no timestamp: the id comes from the registry
            String next = new String(java.nio.file.Files.readAllBytes(check("1.0", site.getAddress().getPort()).toPath()));
            // Both checks must yield the same valid id even though the second starts in an empty
            // home.
            assertTrue(first, Utils.isUIDValid(first) && first.equals(next));
        } finally {
            // Cleared in finally so the property doesn't reach the other tests.
            System.clearProperty("windows.registry");
        }
    }

    @Test
    public void everyNewInstallationIdPassesItsOwnCheck() {
        // Repeating 64 times catches an id check that passes only for some generated values.
        for (int i = 0; i < 64; i++) {
            assertTrue(Utils.isUIDValid(Utils.createUID()));
        }
    }
}
