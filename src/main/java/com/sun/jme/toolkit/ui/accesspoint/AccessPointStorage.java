/*
 * Saves and restores access points under a root directory that setRootDirectory must set first.
 * Each access point is serialized to its own file named after its id, and the network interface
 * chosen for each access point is kept as a separate key in one shared properties file.
 * storeAccessPoints takes a snapshot of the proxies held by AccessPointProxyServer, then writes
 * the properties file and any changed access point files. loadAccessPoints rebuilds the server's
 * proxy lists from those files. Every write runs while holding the class monitor, so saves never
 * overlap.
 */
package com.sun.jme.toolkit.ui.accesspoint;

import com.sun.jme.toolkit.ui.accesspoint.api.AccessPoint;
import com.sun.jme.toolkit.ui.accesspoint.api.NetworkInterfaceSelector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Responsible for storing access point information.
 * Access point are stored in 2 separated location:
 * 1) properties file which contains information about network access point.
 * 2) all other information is stored in separated files. Each file contain 
 * access point display information and application specific access point information. 
 */
public class AccessPointStorage {
    /**
     * Key prefix in the properties file; the access point id is appended, e.g.
     * "network_interface.2".
     */
    public static final String PROPERTY_NETWORK_INTERFACE = "network_interface";
    /**
     * Prefix of the per-access-point files, e.g. "accesspoints.7". The shared "properties.common"
     * file does not start with it, so the listing filter leaves it out.
     */
    public static final String FILE_NAME = "accesspoints";
    /**
     * Shared by every method; getPropertyFiles dereferences it, so it must be set before use.
     */
    private static File rootDir;
    
    private static final Logger LOGGER = Logger.getLogger(AccessPointStorage.class);
    
    public static void setRootDirectory(File rootDir) {
        AccessPointStorage.rootDir = rootDir;
        if (!AccessPointStorage.rootDir.exists()) {
            AccessPointStorage.rootDir.mkdirs();
        }
    }
    
    /**
     * @return list of access point property files.
     */
    public static File[] getPropertyFiles() {
        // A match on the prefix alone also admits names with no numeric suffix; loadAccessPoints
        // later logs and skips those when the id fails to parse.
        return rootDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(FILE_NAME);
            }
        });
    }
    
    private static String getFileName(int id) {
        return FILE_NAME + "." + id;
    }

    
    private static File getPropertyFile() {
        return new File(rootDir, "properties.common");
    }
    
    
    private static String getPropertyNetworkInterfaceName(int id) {
        return PROPERTY_NETWORK_INTERFACE + "." + id;
    }
    
    
    public static File getFile(int id) {
        return new File(rootDir, getFileName(id));
    }
    
    public static void store(AccessPointModel accessPointInfo) {
        write(accessPointInfo);
    }
    
    /**
     * Returns true only when the whole object was written. The caller uses that result to decide
     * whether to clear the dirty flag. An IOException is logged, and the file may be left partly
     * written.
     */
    private static boolean write(AccessPointModel accessPointInfo) {
        FileOutputStream fos = null;
        try {
            File file = getFile(accessPointInfo.getId());
            fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // The model is copied into a plain AccessPoint before writing, so the file holds the
            // type that load casts back to rather than the model instance that carries
            // property-change listeners.
            AccessPoint tempAp = new AccessPoint();
            tempAp.copy(accessPointInfo);
            oos.writeObject(tempAp);
            oos.close();
            return true;
        } catch (IOException e) {
            LOGGER.error("[ap store] Exception during access point storing: " + accessPointInfo.getId(), e);
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
    
    /**
     * Store updated access point information. Storage runs on a separate thread if initialState is false.
     * @param initialState
     */
    public static synchronized void storeAccessPoints(boolean initialState) {
        // Interface ids are gathered on the calling thread, e.g. access point 2 on interface 1
        // gives "network_interface.2=1". Access points with a null interface get no key, so they
        // load back as DISCONNECTED.
        final Properties properties = new Properties();
        final AccessPointProxyServer server = AccessPointProxyServer.getInstance();
        AccessPointProxy[] proxies = server.getAccessPointProxy();
        for (AccessPointProxy proxy : proxies) {
            AccessPoint apInfo = proxy.getAccessPointInfo();
            NetworkInterfaceSelector networkInterface = apInfo.getNetworkInterface();
            if (networkInterface != null) {
                int value = networkInterface.getId();
                properties.put(getPropertyNetworkInterfaceName(apInfo.getId()), Integer.toString(value));
            }
        }
        
        Runnable r = new Runnable() {
            public void run() {
                // Locks the same monitor as this static synchronized method. A background save
                // therefore waits for any save already in progress. When run inline, it re-enters
                // the lock the caller already holds.
                synchronized (AccessPointStorage.class) {
                    // update properties files
                    storeProperties(properties);
                    
                    // update access point files
                    AccessPointProxy proxies[] = server.getAccessPointProxy();
                    for (AccessPointProxy proxy : proxies) {
                        AccessPointModel apInfo = proxy.getAccessPointInfo();
                        // An initial save writes every access point. Later saves write only dirty
                        // ones. The dirty flag is cleared only after a successful write, so a
                        // failed write is tried again on the next save.
                        if (apInfo.isDirty() || initialState) {
                            if (write(apInfo)) {
                                apInfo.clearDirty();
                            }
                        }
                    }
                }
            }
        };
        if (initialState) {
            r.run();
        } else {
            new Thread(r).start();
        }
    }
    
    private static void storeProperties(Properties properties) {
        FileOutputStream fos = null;
        try {
            // Replaces the whole file, so keys for access points no longer on the server disappear
            // on the next save.
            fos = new FileOutputStream(getPropertyFile());
            properties.store(fos, null);
        } catch (Exception e) {
            LOGGER.error("[access points] Unable to store properties to : "+ getPropertyFile(), e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
    
    /**
     * Never returns null. A missing file gives an empty set, and a load error is logged and
     * returns whatever was read before the error.
     */
    public static Properties loadProperties() {
        FileInputStream fis = null;
        Properties properties = new Properties();
        try {
            File file = getPropertyFile();
            if (file.exists()) {
                fis = new FileInputStream(file);
                properties.load(fis);
            }
        } catch (Exception e) {
            LOGGER.error("[access points] Unable to load properties for access point: " + getPropertyFile(), e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return properties;
    }
    
    /**
     * Returns null when the file is missing or cannot be read or deserialized.
     */
    public static AccessPoint load(int apId) {
        LOGGER.info("[access points storage] load access point: " + apId);
        FileInputStream fis = null;
        AccessPoint accessPoint = null;
        try {
            File file = getFile(apId);
            if (file.exists()) {
                fis = new FileInputStream (file);
                ObjectInputStream ois = new ObjectInputStream (fis);
                accessPoint = (AccessPoint)ois.readObject();
            }
        } catch (Exception e) {
            LOGGER.error("[access points] Unable to load properties for access point: " +apId , e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return accessPoint;
    }
    
    public static void loadAccessPoints(File files[], int subscriberId) {
        Properties properties = loadProperties();
        final AccessPointProxyServer server = AccessPointProxyServer.getInstance();
        // Existing proxies are dropped first, so the loaded files fully replace the server's
        // lists.
        server.removeAccessPoints();
        
        for (File file : files) {
            String name = file.getName();
            // Takes the text after the first dot, e.g. "accesspoints.12" gives "12", which is the
            // id that getFile(12) would build.
            String id = name.substring(name.indexOf('.')+1, name.length());
            try {
                int accessPointId = Integer.parseInt(id);
                AccessPoint apInfo = load(accessPointId);
                NetworkInterfaceSelector networkInterface = getNetworkInterface(accessPointId, properties);
                // If load returned null, this call throws. The catch below logs it and skips that
                // file.
                apInfo.setNetworkInterface(networkInterface);
                DefaultAccessPointGuiProxy proxy = new DefaultAccessPointGuiProxy();
                // This is the proxy's first setConnected call, so a true value also sets the
                // default interface, before the loaded values are copied in.
                proxy.setConnected(networkInterface != NetworkInterfaceSelector.DISCONNECTED);
                proxy.getAccessPointInfo().copy(apInfo);
                proxy.initNetworkInterface();
                int apSubscriberId = apInfo.getSubscriberId();
                
                if ((apSubscriberId == subscriberId) || (apSubscriberId == -1) ) {
                    // access points of this subscriber or shared ones (-1) get GUI controls
                    proxy.createGuiControls();
                    server.addAccessPointProxy(proxy);
                } else {
                    server.addAdditionalAccessPointProxy(proxy);
                }
            } catch (Exception e) {
                LOGGER.error("[access point] unable to parse access point id: '" + id + "'",  e);
            }
            // Called once per file, including files that failed to load.
            server.updateTable();
        }
    }
    
    /**
     * Deletes only the serialized file. Its interface key stays in the properties file until the
     * next storeAccessPoints rewrites it.
     */
    public static void remove(int id) {
        File file = getFile(id);
        if (file.exists()) {
            file.delete();
        }
    }
    

    /**
     * Falls back to DISCONNECTED when the key is missing, the value is not numeric, or the lookup
     * throws, e.g. "network_interface.4=abc".
     */
    private static NetworkInterfaceSelector getNetworkInterface(int id, Properties properties) {
        String localizedValue = properties.getProperty(getPropertyNetworkInterfaceName(id));
        if (localizedValue != null) {
            try {
                return NetworkInterfaceSelector.getNetworkInterface(Integer.parseInt(localizedValue));
            } catch (Exception e) {
                // ignore
            }
        }
        return NetworkInterfaceSelector.DISCONNECTED;
    }
}
