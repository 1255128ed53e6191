package com.sun.cdc.odt;

import com.sun.jme.services.cdcappmanager.CdcAppManagerService;
import com.sun.jme.services.cdcappmanager.CdcAppStateObserver;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

final class CdcAppManager implements CdcAppManagerService {
    /** The server thread for this service. */
    private ServerThread st;
    
    /**
     * Constructs a CDCAppManager service.
     *
     * @param st the server thread
     */
    public CdcAppManager(final ServerThread st) {
        this.st = st;
    }
    
    /**
     * {@inheritDoc}
     */
    public int startCdcApplication(final String className, final String[] args,
            final String[] vmArgs) {
        
        // The CDC application is run in the same VM. It is started in a new
        // thread, which first stops the ODT agent's server thread.
        
        final String classpath = extractClasspath(vmArgs);
        final String dbgIdSuffix = "AppLauncher";
        final String threadName =
                ((extractSuspend(vmArgs)) ? "[dbgsuspend] " : "") + dbgIdSuffix;
        
        new Thread(threadName) {
            @Override
            public void run() {
                // Give time to CdcAppManager.startCdcApplication to return
                try {
                    Thread.sleep(200); // millis
                } catch (InterruptedException ie) {
                    // Ignore
                }
                
                st.stop();
                runMain(classpath, className, args);
            }
        }.start();
        
        return 0;
    }
    
    /**
     * {@inheritDoc}
     */
    public void addCdcAppStateObserver(final CdcAppStateObserver observer) {
        reportCall("addCdcAppStateObserver: observer = " + observer);
    }
    
    /**
     * {@inheritDoc}
     */
    public void removeCdcAppStateObserver(final CdcAppStateObserver observer) {
        reportCall("removeCdcAppStateObserver: observer = " + observer);
    }
    
    /**
     * Extracts the classpath from a set of command-line arguments.
     *
     * @param args the command-line arguments
     * @return the classpath
     */
    private String extractClasspath(final String[] args) {
        String classpath = "";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-classpath") && i + 1 < args.length) {
                classpath = args[i + 1];
            }
        }
        return classpath;
    }
    
    /**
     * Determines whether or not the client application is being suspended.
     *
     * @param args the command-line arguments
     * @return {@code true} if the client application is being started in
     * a suspended state
     */
    private boolean extractSuspend(final String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-Xsuspend")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Runs the main method of a specific class in an existing VM.
     *
     * @param classpath the classpath
     * @param className the class name of the class containing the main method
     * @param mainArgs the arguments to be passed to the main method
     */
    private void runMain(final String classpath,
            final String className,
            final String[] mainArgs) {
        URL[] classLoaderUrls = convertToUrl(classpath, File.pathSeparator);
        ClassLoader cl = URLClassLoader.newInstance(classLoaderUrls);
        
        try {
            Class c = cl.loadClass(className);
            Method main = c.getDeclaredMethod("main",
                    (stringArrayClass == null) ?
                        (stringArrayClass = classForName("[Ljava.lang.String;")) :
                        stringArrayClass);
            
            main.invoke (c, new Object[] { mainArgs });
        } catch(ClassNotFoundException e) {
            e.printStackTrace();
        } catch(NoSuchMethodException e) {
            e.printStackTrace();
        } catch(SecurityException e) {
            e.printStackTrace();
        } catch(IllegalAccessException e) {
            e.printStackTrace();
        } catch(InvocationTargetException e) {
            e.printStackTrace();
        } catch(ExceptionInInitializerError e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Prints the specified message.
     *
     * @param message the message to be printed
     */
    private static void reportCall(final String message) {
        System.out.println("CdcAppManager." + message);
    }
    
    /**
     * Converts a list of separator-separated file paths to an array of URLs.
     *
     * @param fileListString the list of separator-separated file paths
     * @param separator the path separator
     * @return an array of URLs
     */
    private static URL[] convertToUrl(final String fileListString,
            final String separator) {
        final List urlList = new ArrayList();
        int separatorIndex = fileListString.indexOf(separator);
        int offset = 0;
        while (separatorIndex != -1) {
            addUrl(urlList, fileListString, offset, separatorIndex);
            offset = separatorIndex + separator.length();
            separatorIndex = fileListString.indexOf(separator, offset);
        }
        addUrl(urlList, fileListString, offset, fileListString.length());
        return (URL[])urlList.toArray(new URL[urlList.size()]);
    }
    
    /**
     * Adds a file path to a list of URLs.
     *
     * @param urlList the list of URLs
     * @param fileListString the list of separator-separated file paths
     * @param beginIndex the begin index of the file path
     * @param endIndex the end index of the file path
     */
    private static void addUrl(final List urlList,
            final String fileListString,
            final int beginIndex,
            final int endIndex) {
        if (beginIndex == endIndex) {
            return ;
        }
        final String filePathString =
                fileListString.substring(beginIndex, endIndex).trim();
        if (filePathString.length() > 0) {
            try {
                urlList.add(new java.io.File(filePathString).toURI().toURL());
            } catch(java.net.MalformedURLException mue) {
                // Ignore
            }
        }
    }

    static Class stringArrayClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
