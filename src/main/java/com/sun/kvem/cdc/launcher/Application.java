/*
 * Describes one launchable application and starts it in a separate Java process on a chosen
 * device. getAllApps() loads every application from apps.properties in the toolkit lib directory
 * on first use and caches them in a static list. Each constructor turns the configured classpath
 * into absolute entries and parses the name, the main class and an optional device list. run() and
 * debug() build a java command line that starts com.sun.kvem.cdc.Main with the device and
 * application, and execute() spawns it.
 */
package com.sun.kvem.cdc.launcher;

import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.StreamCopier;
import com.sun.kvem.environment.ToolkitDirs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

class Application {

    private static final String APP_PROPERTY = "App-";
    private static final String APP_CLASSPATH = "Classpath-";
    private static final String APP_DEVICES = "Devices-";
    private static final String DELIMETER = ",";


    private static ArrayList apps;

    public static Application[] getAllApps() {
        if(apps == null) {
            initApps();
        }
        // After the first call the list is reused even if loading failed partway, so a missing or
        // unreadable properties file is not read again.
        return (Application[]) apps.toArray(new Application[] { });
    }

    private static void initApps() {
        PropertiesFile apps_prop;
        apps = new ArrayList();
        try {
            apps_prop = new PropertiesFile(
                new File(ToolkitDirs.LIB , "apps.properties"));
            int    i = 1;
            // Entries are read as App-1, App-Classpath-1 and App-Devices-1, then App-2 and so on.
            // Counting stops at the first missing App-n, so a gap hides every later entry.
            while(apps_prop.getProperty(APP_PROPERTY+i) != null) {
                apps.add(new Application(
                    apps_prop.getProperty(APP_PROPERTY+i),
                    apps_prop.getProperty(APP_PROPERTY+APP_CLASSPATH+i),
                    apps_prop.getProperty(APP_PROPERTY+APP_DEVICES+i)));
                i = i+1;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String              mainClass;
    private String              classpath;
    private String              name;
    private String[]            devices;

    Application(String app, String classp, String devices) {        
        // An entry without a classpath makes the constructor throw, and because initApps() catches
        // only IOException, that exception ends the loading.
        if(app == null || classp == null)
            throw new IllegalArgumentException();
        //Set default class path        
        StringTokenizer tokenizer = 
            new StringTokenizer(classp, DELIMETER);
        while(tokenizer.hasMoreTokens()) {
            String jar = tokenizer.nextToken().trim();
            File f = new File(jar);
            // Absolute entries are kept as written. Relative ones are appended directly to
            // ToolkitDirs.HOME, with no separator inserted, and then canonicalized. Entries are
            // joined with File.pathSeparator.
            if(f.isAbsolute()) {
                if(classpath == null)
                    classpath = jar;
                else
                    classpath = classpath + File.pathSeparator + jar;
            }
            else {
                try {
                    jar = new File(ToolkitDirs.HOME+jar).getCanonicalPath();
                    if(classpath == null)
                        classpath = jar;
                    else
                        classpath = classpath + File.pathSeparator + jar;
                } catch (IOException e) {
                    if(classpath == null)
                        classpath = jar;
                    else
                        classpath = classpath + File.pathSeparator +
                            ToolkitDirs.HOME + jar;
                    e.printStackTrace();
                }
            }
        }
        tokenizer = new StringTokenizer(app, DELIMETER);
        // The App-n value must have the form "name,mainClass"; fewer than two comma-separated
        // parts make nextToken() throw NoSuchElementException.
        name = tokenizer.nextToken().trim();
        mainClass = tokenizer.nextToken().trim();

        if(devices != null) {
            tokenizer = new StringTokenizer(devices, DELIMETER);
            this.devices = new String[tokenizer.countTokens()];
            for(int i = 0; i < this.devices.length; ++i) {
                // Unlike classpath entries, device names are not trimmed, so a space after a comma
                // stays part of the name.
                this.devices[i] = tokenizer.nextToken();
            }
        }
    }

    public void run(String devResName) {
        String  tk_home = ToolkitDirs.LIB;
        // The child JVM reuses this JVM's java executable and class path to run
        // com.sun.kvem.cdc.Main. The arguments after it are the device, the application classpath
        // and main class, and a trailing 0.
        String[] execParamList = {
            System.getProperty("java.home")+File.separator+"bin"+File.separator+"java",
            "-classpath",
            System.getProperty("java.class.path"),
            "-Dtoolkit.home="+ToolkitDirs.HOME,
            "com.sun.kvem.cdc.Main",
            "-Xdevice:"+devResName,
            "-classpath",
            classpath,
            mainClass,
            "0"};
        execute(execParamList);
    }

    public void debug(String devResName, int debugPort) {
        String  tk_home = ToolkitDirs.LIB;
        // This is the same command as run() plus JDWP options; server=y with suspend=y makes the
        // child listen on debugPort and wait for a debugger to attach before running.
        String[] execParamList = {
            System.getProperty("java.home")+File.separator+"bin"+File.separator+"java",
            "-classpath",
            System.getProperty("java.class.path"),
            "-Dtoolkit.home="+ToolkitDirs.HOME,
            "com.sun.kvem.cdc.Main",
            "-Xdevice:"+devResName,
            "-Xdebug",
            "-Xrunjdwp:transport=dt_socket,server=y,address="+debugPort+
            ",suspend=y",
            "-classpath",
            classpath,
            mainClass,
            "0"};
        execute(execParamList);
    }

    public String[] getDeviceList() {
        return devices;
    }

    public String toString() {
        return name;
    }

    private void execute(String[] exec) {
        try {
            //Execute Toolkit.main with proper parameters
            Process emulator = Runtime.getRuntime().exec(exec);

            //Start threads to echo standard and error output
            StreamCopier errorCopier = new StreamCopier(
                emulator.getErrorStream(), System.err);
            // The method returns once the copier threads are started and never waits for the child
            // to exit; an IOException from exec is only printed.
            new Thread(errorCopier).start();
            StreamCopier stdoutCopier = new StreamCopier(
                emulator.getInputStream(), System.out);
            new Thread(stdoutCopier).start();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
