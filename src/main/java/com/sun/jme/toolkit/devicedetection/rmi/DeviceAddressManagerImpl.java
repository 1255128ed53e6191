/*
 * Keeps a reference count for each device address, tells listeners of every change, and stores the
 * set of addresses in an XML file. start() loads the file with every address at count one, and
 * stop() writes it back; in between, the file is rewritten only when an address enters or leaves
 * the set. All map access after loading is guarded by lock, and listeners are called while it is
 * held. A count dropping from one to zero is applied on a separate thread that checks the count
 * again before it removes the address.
 */
package com.sun.jme.toolkit.devicedetection.rmi;

import com.sun.jme.toolkit.devicedetection.api.DeviceAddress;
import com.sun.jme.toolkit.devicedetection.api.DeviceAddressListener;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

public class DeviceAddressManagerImpl implements DeviceAddressManagerImplMBean {

    private static final Logger LOGGER = Logger.getLogger(DeviceAddressManagerImpl.class);

    /**
     * Monitor for every read and write of deviceAddresses, including those made by the removal
     * thread.
     */
    private Object lock;

    private File storageFile;

    /**
     * Maps each address to its reference count; counts are never below one, because an entry is
     * removed instead of being set to zero.
     */
    final Map<DeviceAddress, Integer> deviceAddresses;

    final Set<DeviceAddressListener> listeners;

    public DeviceAddressManagerImpl() {

        this.lock = new Object();

        this.deviceAddresses = new HashMap<DeviceAddress, Integer>();

        this.listeners = new CopyOnWriteArraySet<DeviceAddressListener>();
    }

    public void setStorageFile(File storageFile) {

        this.storageFile = storageFile;
    }

    /**
     * Needs setStorageFile() first. Loading runs without the lock and fires no events; duplicate
     * addresses in the file collapse to one entry with count 1.
     */
    public void start() {

        try {
            if (this.storageFile.exists()) {

                for (DeviceAddress deviceAddress : load(this.storageFile)) {

                    this.deviceAddresses.put(deviceAddress, 1);
                }
            }
        } catch (FileNotFoundException e) {

            LOGGER.error("Failed to load device addresses!", e);
        }
    }

    public void stop() {

        saveDeviceAddresses();
    }

    public int addDeviceAddress(final DeviceAddress deviceAddress) {

        synchronized (this.lock) {

            Integer refCount = deviceAddresses.get(deviceAddress);
            if (refCount != null) {

                // A repeated add, for example count 2 becoming 3: listeners get 3, and the file is
                // not touched because the set of addresses is unchanged.
                refCount += 1;

                deviceAddresses.put(deviceAddress, refCount);

                notifyDeviceAddressAdded(deviceAddress, refCount);

                return refCount;

            } else {

                this.deviceAddresses.put(deviceAddress, 1);

                notifyDeviceAddressAdded(deviceAddress, 1);

                // saveDeviceAddresses() reads the list through getDeviceAddresses(), which takes
                // the same lock again; Java monitors are reentrant, so this does not block.
                saveDeviceAddresses();

                return 1;
            }
        }
    }

    public int removeDeviceAddress(final DeviceAddress deviceAddress) {

        synchronized (this.lock) {

            Integer refCount = this.deviceAddresses.get(deviceAddress);
            if (refCount == null) {

                // Unknown address: returns 0 without notifying anyone.
                return 0;

            } else if (refCount < 2) {

                // The last reference is removed in a separate thread.
                new Thread() {

                    @Override
                    public void run() {

                        synchronized (lock) {

                            // Another add may have run before this thread gets the lock. If the
                            // count has gone back up to 2, it only drops to 1, with no event, and
                            // the address stays; if the entry is already gone, nothing happens.
                            Integer current = DeviceAddressManagerImpl.this.deviceAddresses.get(deviceAddress);
                            if (current == null) {

                                return;
                            }
                            if (current >= 2) {

                                DeviceAddressManagerImpl.this.deviceAddresses.put(deviceAddress, current - 1);

                                return;
                            }

                            DeviceAddressManagerImpl.this.deviceAddresses.remove(deviceAddress);

                            notifyDeviceAddressRemoved(deviceAddress, 0);

                            saveDeviceAddresses();
                        }
                    }
                }.start();

                // The caller gets 0 before the entry is actually removed, so getRefCount() can
                // still return 1 until the thread runs.
                return 0;

            } else {

                // Example: a count of 3 becomes 2, listeners get 2, and the file is unchanged.
                refCount -= 1;

                this.deviceAddresses.put(deviceAddress, refCount);

                notifyDeviceAddressRemoved(deviceAddress, refCount);

                return refCount;
            }
        }
    }

    public <T extends DeviceAddress> T[] getDeviceAddresses(final Class<T> deviceAddressType) {

        synchronized (this.lock) {

            // Builds a new array under the lock, holding the addresses of the requested type in
            // HashMap order; the array is empty if none match.
            List<T> localList = new ArrayList<T>(this.deviceAddresses.size());

            for(DeviceAddress deviceAddress : deviceAddresses.keySet()) {

                if (deviceAddressType.isInstance(deviceAddress)) {

                    localList.add(deviceAddressType.cast(deviceAddress));
                }
            }

            // Array.newInstance creates an array whose runtime element type is deviceAddressType,
            // so the returned T[] really has that element type.
            return localList.toArray((T[]) Array.newInstance(deviceAddressType, localList.size()));
        }
    }

    // DeviceAddressManagerImplMBean

    @Override
    public DeviceAddress[] getDeviceAddresses() {

        return getDeviceAddresses(DeviceAddress.class);
    }

    public int getRefCount(final DeviceAddress deviceAddress) {

        synchronized (this.lock) {

            Integer refCount = this.deviceAddresses.get(deviceAddress);
            if (refCount == null) {

                return 0;
            } else {

                return refCount;
            }
        }
    }

    @Override
    public void addDeviceAddressListener(final DeviceAddressListener deviceAddressListener) {

        this.listeners.add(deviceAddressListener);
    }

    @Override
    public void removeDeviceAddressListener(final DeviceAddressListener deviceAddressListener) {

        this.listeners.remove(deviceAddressListener);
    }

    /**
     * Runs while lock is held, so a listener that blocks here delays every other add and remove.
     */
    private void notifyDeviceAddressAdded(final DeviceAddress deviceAddress, final int refCount) {

        for (DeviceAddressListener deviceAddressListener : this.listeners) {

            deviceAddressListener.deviceAddressAdded(deviceAddress, refCount);
        }
    }

    private void notifyDeviceAddressRemoved(final DeviceAddress deviceAddress, final int refCount) {

        for (DeviceAddressListener deviceAddressListener : this.listeners) {

            deviceAddressListener.deviceAddressRemoved(deviceAddress, refCount);
        }
    }

    private static DeviceAddress[] load(final File file) throws FileNotFoundException {

        // Decodes with DeviceAddress's class loader so the address classes can be resolved; a
        // missing file throws FileNotFoundException to start(), which logs it.
        XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)), null, null, DeviceAddress.class.getClassLoader());

        DeviceAddress[] deviceAddresses;

        try {
            // Any runtime error while decoding or casting is logged and gives an empty array, so a
            // corrupt file starts the manager with no addresses.
            deviceAddresses = (DeviceAddress[]) decoder.readObject();

        } catch (RuntimeException e) {

            LOGGER.error("File " + file + " is corrupted!", e);

            deviceAddresses = new DeviceAddress[] {};
        }
        decoder.close();

        return deviceAddresses;
    }

    private void saveDeviceAddresses() {

        try {

            // Missing parent directories are created first; if that fails, opening the stream
            // throws FileNotFoundException, which is logged.
            File storageDirectory = this.storageFile.getParentFile();

            if (!storageDirectory.exists()) {

                storageDirectory.mkdirs();
            }
            save(this.storageFile, this.getDeviceAddresses());

        } catch (FileNotFoundException e) {

            LOGGER.error("Failed to store device addresses!", e);
        }
    }

    private static void save(File file, DeviceAddress[] deviceAddresses) throws FileNotFoundException {

        // FileOutputStream truncates the existing file, so the whole array is rewritten each time;
        // a runtime error from writeObject is logged and the encoder is still closed.
        XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            encoder.writeObject(deviceAddresses);
        } catch (RuntimeException e) {

            LOGGER.error("Failed to update " + file + "!", e);
        }
        encoder.close();
    }
}
