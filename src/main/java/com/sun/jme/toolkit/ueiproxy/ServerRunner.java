/*
 * Serves a local file's folder through a local HTTP server and rewrites URLs so that local
 * references can travel as HTTP addresses and be recovered later. startServer starts an HttpServer
 * rooted at the file's parent folder. It returns an http URL that names the file and carries the
 * original location in a mesdk.original.url query parameter. stopServer stops the server held by
 * the same instance, so it belongs after startServer. replaceLocalhost swaps a loopback host for a
 * given host and saves the old host in mesdk.original.host. extractOriginalURL decodes the stored
 * original URL and, by default, restores the saved host.
 */
package com.sun.jme.toolkit.ueiproxy;

import com.sun.kvem.tools.http.HttpServer;
import com.sun.kvem.tools.http.ServerConfiguration;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This is helper class for running a http server instance locally emulation
 * of http protocol for loading local resources.
 */

public class ServerRunner {
    private static final String HTTP_PREFIX = "http://";
    /**
     * Query parameter names, each with its trailing '=', that startServer and replaceLocalhost
     * append and that extractOriginalURL and replaceExternalIP search for, so both sides must use
     * the same text.
     */
    private static String ORIGINAL_URL_PARAM = "mesdk.original.url=";
    private static String ORIGINAL_HOST_PARAM = "mesdk.original.host=";

	/**
	 * Mask with bits 48 to 57 set, one bit per ASCII digit code; H_DIGIT is zero because every
	 * digit code is below 64, so match tests digits only against the low mask.
	 */
	private static final long L_DIGIT     = lowMask('0', '9');
	private static final long H_DIGIT     = 0L;
	/**
	 * Matches the full form (seven "0:" groups then 1), the short form "::1", or one to six "0:"
	 * groups followed by ":1", such as "0:0::1".
	 */
	private static final Pattern LOOPBACK_IPV6_PATTERN = Pattern.compile(
		"::1|(0:){7}1|(0:){1,6}:1"
	);
	
    private static final Logger LOGGER = Logger.getLogger(ServerRunner.class);


    /**
     * Set by startServer and read by stopServer; each startServer call replaces it, so only the
     * latest server can be stopped through this instance.
     */
    private HttpServer server;

    /**
     * Constructor.
     */

    public ServerRunner() {
        LOGGER.trace("ServerRunner() -->");
        LOGGER.trace("<-- ServerRunner()");
    }
    

    /**
     * Starts library server.
     *
     * @param url The URL which points to some file. All files from the
     * folder of this file will be served by this HTTP server.
     *
     * @return An URL that points to the initial file (the file which URL
     * was given by the url parameter).
     */

    public String startServer(String url, InetAddress hostAddress) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("startServer(url = " + url +
                ", hostAddress = " + hostAddress + ") -->");
        }
	String originalUrl = url;

		if ( url.startsWith("file://") ) {
			url = url.substring("file://".length());
		}

        File file = new File(url);
        
        String fileName = file.getName();

	if (!file.isAbsolute()) {
	    originalUrl = file.getAbsolutePath();
	}

        // The parent of the absolute file becomes the server root, so every file in that folder is
        // reachable by name; for /tmp/app/Hello.jad the root is /tmp/app.
        String serverDir = file.getAbsoluteFile().getParent();

        ServerConfiguration config = new ServerConfiguration(0,
                new File(serverDir), "localhost");

        server = new HttpServer(config);
        
        server.start();
        // waiting that server starts before getting any information from it
        synchronized (server) {
            try {
                server.wait(2000);
            } catch (InterruptedException e) {
            // ignore
            }
        }


	if (LOGGER.isTraceEnabled()) {
	    LOGGER.trace("<-- startServer() = http://" +
                ((hostAddress != null)
                    ? hostAddress.getHostAddress()
                    : server.getHostName())
                + ":" + server.getPort() + "/" +
                fileName);
	}
        
        // Encoding happens after the trace, so the log shows the raw name; UTF-8 is supported on
        // every Java platform, so the catch does not fire.
        try {
            fileName =  URLEncoder.encode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException ignore) {
        }
        String fileURL = "http://" +
            ((hostAddress != null)
                ? hostAddress.getHostAddress()
                : server.getHostName())
                + ":" + server.getPort() + "/" +
                fileName;
        
        // add original URL as a query parameter
        try {
            fileURL += "?" + ORIGINAL_URL_PARAM + URLEncoder.encode(originalUrl, "UTF-8");
        } catch (UnsupportedEncodingException ignore) {
        }

        return fileURL;
    }
    
    public static String replaceLocalhost(String url, String originalHost) {
        if (url.startsWith(HTTP_PREFIX)) {
            // look for path portion of URI
            int hostPathDivider = url.indexOf(':', HTTP_PREFIX.length());
            if (hostPathDivider < 0) {
                hostPathDivider = url.indexOf('/', HTTP_PREFIX.length());
            }
            String actualHost = null;
            if (hostPathDivider > 0) {
                actualHost = url.substring(HTTP_PREFIX.length(), hostPathDivider);
                if (isLoopback(actualHost)) {
                    // add original host as a query parameter
                    // look for query in URI
                    int queryPos = url.indexOf('?');
                    if (queryPos >= 0) {
                        url = url.substring(0, queryPos + 1) + ORIGINAL_HOST_PARAM +
                            actualHost + "&" + url.substring(queryPos + 1);
                    } else {
                        url = url + "?" + ORIGINAL_HOST_PARAM +
                            actualHost;
                    }
                    
                    // The query is edited before the host swap because hostPathDivider indexes the
                    // old host, and text inserted after that point leaves the index valid.
                    StringBuilder stringBuilder = new StringBuilder(url);
                    stringBuilder.replace(HTTP_PREFIX.length(), hostPathDivider, originalHost);
                    url = stringBuilder.toString();
                }
            }
        }
        return url;
    }
    
    /**
     * True for "localhost" in any case, for this machine's host name or canonical name, for 127.x
     * dotted forms, and for IPv6 forms accepted by LOOPBACK_IPV6_PATTERN. Null and empty give
     * false, and a failed local-host lookup falls through to the literal checks.
     */
    private static boolean isLoopback(String host) {
	if ((host == null) || (host.length() == 0)) {
	    return false;
	} else if (host.equalsIgnoreCase("localhost")) {
	    return true;
	} else {
		try {
			InetAddress addr = InetAddress.getLocalHost();
			if (addr != null &&
				(host.equals(addr.getHostName()) ||
				host.equals(addr.getCanonicalHostName()))) {
				return true;
			}
		} catch (Throwable ignore) {
		}				    
	}
	if (host.startsWith("127.")) {
	    // treat "127/8" as a source of loopback addresses
	    int pos = 4;		// "127." portion
	    int L = host.length();
            
            int newPos;
	    if ((newPos = scanByte(host, pos, L)) <= pos) {
		return false;
            } else {
                pos = newPos;
            }
	    // scan returns pos unchanged when no dot follows, and that counts as success only if the
	    // string ends there.
	    if ((newPos = scan(host, pos, L, '.')) <= pos) {
                if (newPos == L && number > 0)
                    return true; // 127.123
                else
                    return false; // 127+...
            } else {
                pos = newPos;
            }
	    if ((newPos = scanByte(host, pos, L)) <= pos) {
		return false;
            } else {
                pos = newPos;
            }
	    if ((newPos = scan(host, pos, L, '.')) <= pos) {
                if (newPos == L && number > 0)
                    return true; // 127.123.123
                else
                    return false; // 127.123+...
            } else {
                pos = newPos;
            }
	    if ((newPos = scanByte(host, pos, L)) <= pos) {
		return false;
            } else {
                pos = newPos;
            }
            if (newPos == L && number > 0)
                return true; // 127.123.123.123
            else
                return false; // 127.123.123+...
        } else if (host.endsWith(":1")) {
            // IPv6 loopback address "::1" require complex check;
            // please note that some of allowed loopback addresses cannot
            // be resolved to classic-style IPv4 datagrams thus
            // simple String-based comparison does not work here
            return LOOPBACK_IPV6_PATTERN.matcher(host).matches();
        } else {
            return false;
        }
    }
    /**
     * Holds the value of the part most recently parsed by scanByte, and isLoopback reads it right
     * after each call. As a static field, it is shared by every caller.
     */
    private static int number;
  
    /**
     * Returns the index after a run of digits starting at pos. It returns pos itself when there
     * are no digits or the value exceeds 255, which callers treat as failure because the result is
     * not past pos.
     */
    private static int scanByte(String host, int pos, int L) {
	int n = pos;
	int m = scan(host, pos, L, L_DIGIT, H_DIGIT);
	if (m <= n) {
	    return m;
        }
	number = Integer.parseInt(host.substring(n, m));
	if (number > 255) {
	    return n;
        }
	return m;
    }
    
    /**
     * Consumes exactly one c: returns start+1 if c is at start, otherwise start.
     */
    private static int scan(String s, int start, int end, char c) {
	if (start < end && s.charAt(start) == c) {
	    return start + 1;
        } else {
            return start;
        }
    }


    /**
     * Sets bit i for each char code from a to z, with both ends clamped into 0..63; '0'..'9' gives
     * bits 48 to 57.
     */
    private static long lowMask(char a, char z) {
	int n = Math.max(Math.min(a, 63), 0);
	int m = Math.max(Math.min(z, 63), 0);
	long mask = 0L;
	for (int i = n; i <= m; i++) {
	    mask |= 1L << i;
        }
	return mask;
    }
    
    /**
     * Returns the index of the first character at or after start that fails match, or end if every
     * character matches.
     */
    private static int scan(String s, int start, int end,
				    long lowMask, long highMask) {
	int p = start;
	while ( p < end && match(s.charAt(p), lowMask, highMask) )
            p++;
	return p;
    }
    
    /**
     * Codes 0-63 test the low mask, codes 64-127 test the high mask shifted down by 64, and codes
     * from 128 up never match.
     */
    private static boolean match(char c, long lowMask, long highMask) {
	if (c < 64) {
	    return ((1L << c) & lowMask) != 0;
        } else if (c < 128) {
	    return ((1L << (c - 64)) & highMask) != 0;
        }
	return false;
    }
    
    
    public static String extractOriginalURL(String url) {
        return extractOriginalURL(url, true);
    }
    
    /**
     * Finds mesdk.original.url as either the first or a later query parameter and decodes
     * everything from its '=' to the end of the string. A URL without the parameter is kept, and
     * null comes back as null.
     */
    public static String extractOriginalURL(String url, boolean substituteLocalhost) {
        if (url != null) {
            int pos = url.indexOf('?' + ORIGINAL_URL_PARAM);
            if (pos < 0) {
                pos = url.indexOf('&' + ORIGINAL_URL_PARAM);
            }
            if (pos >= 0) {
                try {
                    url = URLDecoder.decode(url.substring(pos + 1 +
                            ORIGINAL_URL_PARAM.length()), "UTF-8");            
                } catch (UnsupportedEncodingException ignore) {
                }
            }
            // Acts on the decoded original URL if one was found, otherwise on the input, so a host
            // saved by replaceLocalhost is restored and its parameter is removed.
            if (substituteLocalhost) {
                url = replaceExternalIP(url);
            }
        }        
        return url;
    }

    private static String replaceExternalIP(String url) {
        if (url.startsWith(HTTP_PREFIX)) {
            // look for path portion of URI
            int hostPathDivider = url.indexOf(':', HTTP_PREFIX.length());
            if (hostPathDivider < 0) {
                hostPathDivider = url.indexOf('/', HTTP_PREFIX.length());
            }
            if (hostPathDivider > 0) {
                // restore the original host saved as a query parameter
                int pos = url.indexOf(ORIGINAL_HOST_PARAM, hostPathDivider);
                String hostReplacement = null;
                // Requiring '?' right before the name matches only the position where
                // replaceLocalhost puts the parameter.
                if (pos > 0 && url.charAt(pos - 1) == '?') {
                    int queryOffset = url.indexOf('&', pos);
                    if (queryOffset >= 0) {
                        hostReplacement = url.substring(pos + ORIGINAL_HOST_PARAM.length(),
                            queryOffset);
                            url = url.substring(0, pos) +
                            url.substring(queryOffset + 1);
                    } else {
                        hostReplacement = url.substring(pos +
                            ORIGINAL_HOST_PARAM.length());
                            url = url.substring(0, pos - 1);
                    }
                }

                if (hostReplacement != null) {                    
                    StringBuilder stringBuilder = new StringBuilder(url);
                    stringBuilder.replace(HTTP_PREFIX.length(), hostPathDivider, hostReplacement);
                    url = stringBuilder.toString();
                }
            }
        }
        return url;
    }
    
    /**
     * Stops library server.
     */

    public void stopServer() {
        LOGGER.trace("stopServer() -->");
        
        if (server != null) {
            server.stopServing();
        }
        
        LOGGER.trace("<-- stopServer()");
    }
}
