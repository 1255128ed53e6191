/*
 * Periodically asks an update server whether a newer release exists and logs the result. The timer
 * calls run, which does nothing until the period since the timestamp file's modification date has
 * passed. It then makes sure an install ID exists (from the file, the registry or newly generated)
 * and rewrites the file. Next it looks up the version and URL properties; the first lookup
 * discovers proxies and starts one Connector thread per proxy, all fetching the same URL. The
 * first non-empty response sets the shared finished flag, stores the data and wakes the waiting
 * thread, which waits at most the update timeout and then interrupts any connector still running.
 * Callers set the workdir helper, call create, then start; stop cancels both the task and its
 * timer.
 */
package com.sun.jme.toolkit.aut;

import com.sun.jme.toolkit.environment.WorkdirHelper;
import com.sun.jme.toolkit.util.winreg.WindowsRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 
 * Main class which is responsible for handling timers, retrieving
 * properties and sending requests to update server.
 * 
 */
public final class UpdateCenter extends TimerTask {
	
	private final static Logger LOGGER = Logger.getLogger(UpdateCenter.class);

	/**
	 * Keys looked up in the properties returned by the update server.
	 */
	private final static String VERSION_OS_PROPERTY = "version-win32";
	private final static String URL_OS_PROPERTY = "url-win32";
	
    /**
     * Sentinel for "no timestamp known"; hasTimeElapsed treats it as "check now".
     */
    private final static long TIMESTAMP_DOESNT_EXIST = -1L;
    private final static String DEFAULT_TIMESTAMP_FILE_NAME = ".stmp";
    private final static int DEFAULT_CONNECTION_TIMEOUT = 10000;
    private final static int DEFAULT_UPDATE_TIMEOUT = 30000;
    /**
     * 10 days in milliseconds is 864,000,000, which still fits in an int, so this int product does
     * not wrap.
     */
    private final static long DEFAULT_PERIOD = 10 * 24 * 60 * 60 * 1000;
    private final static String AGENT_TAG = "sjwtk/";
    
    private final static String J2ME_SDK_UID_REGISTRY_KEY = "UID";
    /**
     * The product short name (the version field) is appended to form the registry path holding the
     * UID value.
     */
    private final static String J2ME_SDK_REGISTRY_KEY = "Software\\Sun Microsystems, Inc.\\";

    // timer and conectors synch
    // if any of the threads finishes successfuly
    // all other threads should be canceled and killed.
    boolean finished;
    
    // unique application id
    private String uid;
    
    // last update check
    private long timestamp;
    
    // properties received from the update server
    private Properties properties;
    
    // which version is running
    private String version;

    // http user agent
    private String agent;
    
    // configuration and ids
    private WorkdirHelper workdirHelper;
    private boolean enabled = true;
    /**
     * Milliseconds between checks; zero disables both the timer in start and the work in run.
     */
    private long period = DEFAULT_PERIOD;
    /**
     * Format template: fixServerURL fills its first %s with the UID and its second with the
     * URL-encoded version.
     */
    private String url;
    /**
     * Milliseconds checkForUpdates waits for any connector to answer.
     */
    private int updateTimeout = DEFAULT_UPDATE_TIMEOUT;
    private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    private String timestampDir;
    private String timestampFileName = DEFAULT_TIMESTAMP_FILE_NAME;
    /**
     * Discovered on the first fetch and reused by later runs of this instance.
     */
    private Set<Proxy> proxies = null;
    private Timer timer;

    /**
     * Initialize timer to call this task periodically.
     * The first run happens without delay.
     */
    public void start() throws Exception {
        // A zero period means no checks, so no timer is made for it.
        if (enabled && period > 0) {
            timer = new Timer();
            // A TimerTask can be scheduled only once, so calling start a second time throws
            // IllegalStateException from Timer.
            timer.scheduleAtFixedRate(this, 0, period);
        }
    }
    
    /**
     * 
     * Kind of a finalize method
     */
    public void stop() throws Exception {
    	// Cancelling the task stops further runs; the timer is null when start scheduled nothing.
    	this.cancel();
    	if (timer != null) {
    	    timer.cancel();
    	}
    }

    /**
     * 
     * called first in the main thread to initalize context
     */
    public void create() throws Exception {
        // Clears cached state so the timestamp, UID and server properties are read again lazily.
        this.finished = false;
        this.timestamp = TIMESTAMP_DOESNT_EXIST;
        this.uid = null;
        
        properties = null;
        
        agent = AGENT_TAG 
                    + System.getProperty("os.name");
        // Setting http.agent makes HttpURLConnection send this User-Agent for every connection in
        // the JVM, e.g. "sjwtk/Linux".
        System.setProperty("http.agent", agent);
                
        // Dereferences workdirHelper, so setWorkdirHelper must be called before create.
        this.timestampDir = System.getProperty("user.home") + File.separator 
        + workdirHelper.getToolkitsDirectory() + File.separator 
        + workdirHelper.getReleaseDirectory() + File.separator 
        + workdirHelper.getWorkDirectory();
        
    }
       
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
       
    public  void setPeriod(final int days) {
        // The long literal keeps the product from wrapping: 30 days gives 2,592,000,000 ms, above
        // the int maximum of 2,147,483,647.
        this.period = days * 24L * 60 * 60 * 1000;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    public void setVersion(String version) {
        this.version = version;
    }
    
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setUpdateTimeout(int updateTimeout) {
        this.updateTimeout = updateTimeout;
    }
    
    public void setWorkdirHelper(WorkdirHelper workdirHelper) {
    	this.workdirHelper = workdirHelper; 
    }
    
    public void setTimestampFileName(final String timestampFileName) {
        // Null or empty names are ignored and the default name stays.
        if (timestampFileName == null || timestampFileName.length() == 0) {
            return;
        }
        this.timestampFileName = timestampFileName;
    }
    
    /**
     * 
     * Get UID from registry
     */
    private String getUIDFromRegistry() {
    	
    	String uidValue = null;
    	 
    	try {
    		
    		// The version string doubles as the product short name in the registry path.
    		final String shortName = this.version;
    		
    		if (shortName == null) {
    			// Throws into its own catch, so every failure ends with a debug log and a null
    			// result.
    			throw new Exception("Can't figure out product short name!");
    		}
    		
	        final String regPath = J2ME_SDK_REGISTRY_KEY + shortName;
	        // registry root id as used by WindowsRegistry
	        final int regRoot = 2;
	        uidValue = WindowsRegistry.
	            getInstance().getStringValue(regRoot, regPath,
	                    J2ME_SDK_UID_REGISTRY_KEY);
	        
    	} catch (Exception e) {
    		LOGGER.debug("Cannot access UID in registry. Cause is: " + e.getMessage());
    	}        

        return uidValue;
    }
    
    /**
     * 
     * set UID in registry
     */
    private void setUIDInToRegistry(final String uid) {

    	try {
    		
    		// Failures are only logged; the caller keeps using the UID held in memory.
    		if (uid == null) {
    			throw new Exception("Instance ID can't be null!");
    		}
    		
    		final String shortName = this.version;
    		
    		if (shortName == null) {
    			throw new Exception("Can't figure out product short name!");
    		}
    		
	        final String regPath = J2ME_SDK_REGISTRY_KEY + shortName;
	        // registry root id as used by WindowsRegistry
	        final int regRoot = 2;
	        WindowsRegistry.getInstance().setStringValue(
	                regRoot, regPath, J2ME_SDK_UID_REGISTRY_KEY, uid);
	        
    	} catch (Exception e) {
    		LOGGER.debug("Cannot store UID into registry. Cause is: " + e.getMessage());
    	}
    }
    
    private long getTimestamp() {
        // A found value is cached; while the file is missing, each call reads the disk again.
        if (timestamp == TIMESTAMP_DOESNT_EXIST) {
            timestamp = readTimestamp();
        }
        return timestamp;
    }

    private boolean hasTimeElapsed() {
        long timestamp = getTimestamp();
        long now = System.currentTimeMillis();
        // A missing timestamp counts as elapsed, so the first run checks. With a 10-day period, a
        // file modified 11 days ago triggers a check; exactly 10 days does not, because the
        // comparison is strict.
        return timestamp == TIMESTAMP_DOESNT_EXIST || (now - timestamp) > period;
    }
    
    /**
     * 
     * Writes the UID into the timestamp file, so the file's
     * modification date marks the last update check.
     * 
     * @return file modified date
     * 
     * @param value UID string value
     */
    private long updateTimestamp(String value) {
    	
    	if (value == null) {
    		return TIMESTAMP_DOESNT_EXIST;
    	}
    	
    	long modified = TIMESTAMP_DOESNT_EXIST;

        String timestampLocation = timestampDir + File.separator 
            + timestampFileName; 
                
        File timeStampFile = new File(timestampLocation);
        
        LOGGER.trace("Update timestamp : " + timeStampFile.getAbsolutePath());

        PrintWriter outputStream = null;
        
        try {
            
        	// PrintWriter creates or truncates the file, so its single line becomes the UID and
        	// its modification date becomes now; a missing directory raises FileNotFoundException,
        	// which is caught as an IOException.
        	outputStream =  new PrintWriter(timeStampFile);

        	outputStream.print(value);

        	outputStream.flush();
        	// all ok get time
            
        	modified = timeStampFile.lastModified();
           
        } catch (IOException e) {
            LOGGER.trace(
                "Can't update timestamp:", e);
        } finally {
            if (outputStream != null) {
                // Closed even when writing failed.
                outputStream.close();
            }
            LOGGER.trace("Timestamp written to: " + timeStampFile);
        }
        
        return modified;
    }
    
    private String getUID() {
        // A null result is not cached, so later calls try the file again.
        if (uid == null) {
            String installID = readUID();
            if (installID == null) {
                return null;
            }
            uid = installID;
        }
        return uid;
    }
    
    private void setUID(String uid) {
        this.uid = uid;
    }
    
    private long readTimestamp() {

        String path = timestampDir + File.separator 
            + timestampFileName;
                
        File timeStampFile = new File(path);
        
        if (timeStampFile.exists()) {
            // The file's modification date, not its contents, is the timestamp.
            return timeStampFile.lastModified();
        }
        
        LOGGER.trace("Timestamp file doesn't exist!");
        return TIMESTAMP_DOESNT_EXIST;
    }
    
    
    private void setData(Properties properties) {
        this.properties = properties;
    }
    
    
    /**
     * @param key property
     */
    private synchronized String getUpdateProperty(String key) {

        if (properties == null) {
            try {
            	if (proxies == null) {
            	    proxies = Utils.guessProxies();
            	}
                checkForUpdates(proxies);
            } catch (Exception e) {
                LOGGER.warn("Check for updates failed !", e);
            }
        }
        
        // Null when no server answer arrived or the key is absent.
        return properties == null ? null : properties.getProperty(key);
    }
    
    private String readUID() {
    	
		try {

		    String timestampLocation = timestampDir + File.separator 
	            + timestampFileName;
	                
	        File timeStampFile = new File(timestampLocation);

	        // Without the file there is no stored UID.
	        if (!timeStampFile.exists()) {
	            return null;
	        }
	       
	        timeStampFile.lastModified();

	        BufferedReader keyInput = null;
			
	        try {
			    	
			    	keyInput = new BufferedReader(
			    			new FileReader(timeStampFile));
			    	final String line = keyInput.readLine();
			    	
					if (line != null) {
						// Writes the field directly; for an empty file the current field value is
						// returned unchanged.
						uid = line.trim();
					}
					
					return uid;
					
			} finally {
					keyInput.close();
			}
	    		
		} catch (Exception e) {
				// Any read failure is logged and reported as no UID.
				LOGGER.error(e, e);
				return null;
		}
    }


    private String fixServerURL(String url_template) {
    	
    	String encodedVersion = null;
    	
    	try {
    
    		// Encodes the version for a query string, e.g. "1.0 beta" becomes "1.0+beta".
    		encodedVersion = URLEncoder.encode(version, "UTF-8");
    	
    	} catch (UnsupportedEncodingException e) {
    		
    		//this should never happend
    		encodedVersion = version;
    	}
    
    	String fixed = String.format(url_template, getUID(), encodedVersion);
    	
    	return fixed;
    }

    /**
     * Connect to update server set some data on threads to start, wait and finish
     * update process
     */
    private boolean checkForUpdates(Set<Proxy> proxies) 
    throws MalformedURLException {
        
        String fixedURL = fixServerURL(url);
        // An unparsable URL throws MalformedURLException, which getUpdateProperty catches and
        // logs.
        URL destinationUrl = new URL(fixedURL);

        List<Thread> connectors = new Vector<Thread>();
        
        Observer o = new Observer() {
        	
            // Synchronized on the observer, so connector notifications are handled one at a time
            // and only the first non-empty response is kept.
            public synchronized void update(final Observable notifier, final Object data) {

            	Connector c = (Connector) notifier;
            	
            	if (finished) {
            	    return;
            	}
            	
            	LOGGER.trace("Notified from connector: " + c);
            	
            	Properties response = (Properties) data;
            	
            	// Connectors notify even after errors, with empty properties; those are ignored so
            	// other connectors can still answer.
            	if (response != null && !response.isEmpty()) {
            		
	            	finished = true;
	            	setData(response);
	            	
	            	// wake up the thread waiting for a response
	            	synchronized (UpdateCenter.this) {
	            		// notifyAll requires holding the UpdateCenter monitor, otherwise
	            		// IllegalMonitorStateException is thrown.
	            		UpdateCenter.this.notifyAll();
	            	}
            	}
            }
        };


        // create connectors and establish connections
        // run them in the separate thread
        for (Proxy proxy : proxies) {

            // Stops starting threads once an answer has already arrived.
            if (finished) {
                break;
            }

            Thread thread = new Thread(new Connector(
                proxy, destinationUrl, o));

            connectors.add(thread);
            thread.start();
        }

        // wait for update responses
        synchronized (this) {

            try {

	            // finished is tested while holding the monitor; a connector answering after this
	            // test blocks on the monitor until wait releases it, so its notifyAll is not lost.
	            if (!finished) {
	
	                // wait until a response arrives or the timeout expires
	            	
	            	LOGGER.trace("Waiting until at least one connector finishes successfuly.");
	                    
	            	// A single wait returns on notify, timeout or spurious wakeup; finished is
	            	// tested again only for logging.
	            	wait(updateTimeout);
	            	
	            	if (finished) {
	            		LOGGER.trace("Done. Update server responded!");
	            	} else {
	            		LOGGER.warn("Timeout has been reached !");
	            	}
	            }
            } catch (InterruptedException e) { 
            	LOGGER.warn(e, e);
            }
        }
        
        for (Thread thread : connectors) {
            if (thread.isAlive()) {
            	try {
            		LOGGER.trace("Kill: " + thread);
            		// Interrupts connectors that are still running; when finished is set, their
            		// late notifications return early.
            		thread.interrupt();
            	} catch (SecurityException e) {
            		LOGGER.warn(e, e);
            	}
            }            
        }
        connectors.clear();
        connectors = null;
        // True only if some connector delivered a non-empty response; with an empty proxy set no
        // thread starts and the full timeout passes.
        return finished;
    }
    
    /**
    * The action to be performed by this timer task.
    */
    @Override
    public void run() {
        
    	LOGGER.debug("Checking for product update ... ");

        // setPeriod(0) or a missing URL turns each run into a no-op.
        if (period == 0 || url == null || url.length() == 0) {
        	return;
        }
    
        if (hasTimeElapsed()) {
            
        	String installID = getUID();
            // A stored UID failing the CRC check is replaced: the registry is tried next, and only
            // if it has none is a new UID generated and stored there.
            if (installID == null || (installID != null && !Utils.isUIDValid(installID))) {
            	installID = getUIDFromRegistry();

            	if (installID == null) {
            		
            		installID = Utils.createUID();
            		LOGGER.debug("Generated new UID");
            		
            		setUIDInToRegistry(installID);
            	}
            	LOGGER.debug("UID: " + installID);
            	setUID(installID);
            }

    		// Rewrites the file before the server is contacted, moving its modification date to
    		// now.
    		updateTimestamp(uid);

            // Clearing properties forces a fresh fetch, and resetting finished lets the observer
            // accept new answers.
            properties = null;
            finished = false;
            
            String tempVersion = getUpdateProperty(
                UpdateCenter.VERSION_OS_PROPERTY);
            
            String updateURL = getUpdateProperty(
            		UpdateCenter.URL_OS_PROPERTY);

            // A version that differs from the running one is new; no answer tells of none.
            if (tempVersion != null && !version.equals(tempVersion)) {
            	LOGGER.info("New version: \"" + tempVersion 
            			+ "\" is available from: " + updateURL);                     
            } else {
            	LOGGER.debug("Done. No new version available.");
            }
        }
    }

    /**
     * One per proxy; it reads connectionTimeout from the enclosing instance and always notifies
     * its observer when done, successful or not.
     */
    class Connector extends Observable implements Runnable {

        private Properties data;
        private Proxy proxy;
        private URL url;
        private HttpURLConnection con;

        Connector(Proxy proxy,
            URL url,
            Observer o) {
            
            this.addObserver(o);
            
            // Starts empty, so a failed request notifies with empty properties.
            data = new Properties();
            this.proxy = proxy;
            this.url = url;
        }
        
        public void run() {
            
            try {

            	LOGGER.trace(
                    "Opening connection to: " + url + " via proxy: " + proxy);
                con = (HttpURLConnection) url.openConnection(proxy);
                con.setConnectTimeout(connectionTimeout);
                con.setUseCaches(false);
                // getResponseCode sends the request and reads the status line.
                int response = con.getResponseCode();

                if (HttpURLConnection.HTTP_OK == response) {
                    InputStream in = con.getInputStream();

                    if (in != null) {

                        try {
                            // The body is parsed as key=value lines; a line starting with
                            // url-win32= yields the download URL.
                            data.load(in);
                        } finally {
                            in.close();
                        }
                    }
                } else {
                	LOGGER.warn(
                        "Update server response code: " + response);
                }
            } catch (UnknownHostException e) {
            	LOGGER.warn(
                    "Unknown host exception for url:" + url 
                    + " opened via proxy: " + proxy);
            } catch (IOException e) {
            	LOGGER.error(
                    "Error reading stream.", e);
			} catch (Exception e) {
            	LOGGER.error(
                		e, e);
            } finally {
                if (con != null) {
                    con.disconnect();
                }
                // Observable.notifyObservers does nothing unless setChanged was called first.
                setChanged();
                notifyObservers(data);
            }
        }
    }
}
