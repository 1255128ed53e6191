/*
 * Keeps an in-memory set of device addresses, each with a reference count, and notifies listeners
 * of every count change. The address set, without counts, is read from an XML file by start and
 * written back by stop using java.beans XMLDecoder and XMLEncoder. setStorageFile must be called
 * before either. Count changes and queries are synchronized on the instance, and listeners are
 * called while that monitor is held.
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
    private static final Logger LOGGER =
            Logger.getLogger(DeviceAddressManagerImpl.class);

    /**
     * Maps each address to its reference count. Every present key has a count of at least 1, and
     * removal at the last reference deletes the key.
     */
    final Map<DeviceAddress, Integer> deviceAddresses =
            new HashMap<DeviceAddress, Integer>();

    /**
     * Adding the same listener twice registers it once. Iteration uses a snapshot, so a listener
     * may unregister itself during a callback.
     */
    final Set<DeviceAddressListener> listeners =
            new CopyOnWriteArraySet<DeviceAddressListener>();

    private File storageFile;

    public void setStorageFile(File storageFile) {
        this.storageFile = storageFile;
    }

    /**
     * Each stored address is given a count of 1, because counts are not persisted, and no
     * listeners are notified. Duplicates in the file collapse into one key. A corrupted file
     * yields no addresses, and existing entries are kept.
     */
    public void start() {
        try {
            if (storageFile.exists()) {
                final DeviceAddress[] loadedDeviceAddresses = load(storageFile);
                for (DeviceAddress deviceAddress : loadedDeviceAddresses) {
                    deviceAddresses.put(deviceAddress, 1);
                }
            }
        } catch (FileNotFoundException e) {
            LOGGER.error("Failed to load device addresses!", e);
        }
    }

    public void stop() {
        try {
            // Missing parent directories are created first so that opening the output stream can
            // succeed. A bare file name has no parent and skips this step.
            final File parentFile = storageFile.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }
            save(storageFile, getDeviceAddresses());
        } catch (FileNotFoundException e) {
            LOGGER.error("Failed to store device addresses!", e);
        }
    }

    public synchronized int addDeviceAddress(DeviceAddress deviceAddress) {
        // Example: the first add stores 1 and reports 1, and a second add stores and reports 2.
        // Listeners receive the new count.
        final Integer refCount = deviceAddresses.get(deviceAddress);
        if (refCount == null) {
            deviceAddresses.put(deviceAddress, 1);
            notifyDeviceAddressAdded(deviceAddress, 1);
            return 1;
        } else {
            final int r = refCount + 1;
            deviceAddresses.put(deviceAddress, r);
            notifyDeviceAddressAdded(deviceAddress, r);
            return r;
        }
    }

    public synchronized int removeDeviceAddress(
            DeviceAddress deviceAddress) {
        // An unknown address returns 0 without notifying anyone. A count of 1 removes the key and
        // reports 0, and a count of 3 becomes 2.
        final Integer refCount = deviceAddresses.get(deviceAddress);
        if (refCount == null) {
            return 0;
        }
        if (refCount < 2) {
            deviceAddresses.remove(deviceAddress);
            notifyDeviceAddressRemoved(deviceAddress, 0);
            return 0;
        } else {
            final int r = refCount - 1;
            deviceAddresses.put(deviceAddress, r);
            notifyDeviceAddressRemoved(deviceAddress, r);
            return r;
        }
    }

    public synchronized <T extends DeviceAddress>
            T[] getDeviceAddresses(Class<T> type) {
        List<T> deviceAddresses =
                new ArrayList<T>(this.deviceAddresses.size());
        for (DeviceAddress deviceAddress : this.deviceAddresses.keySet()) {
            if (type.isInstance(deviceAddress)) {
                deviceAddresses.add(type.cast(deviceAddress));
            }
        }
        // Array.newInstance builds an array whose runtime component type is T, so callers get a
        // real T[] rather than Object[]. The order follows HashMap iteration, and an empty map
        // gives a zero-length array.
        return deviceAddresses.toArray(
                (T[]) Array.newInstance(type, deviceAddresses.size()));
    }

    public DeviceAddress[] getDeviceAddresses() {
        return getDeviceAddresses(DeviceAddress.class);
    }

    public synchronized int getRefCount(DeviceAddress deviceAddress) {
        final Integer refCount = deviceAddresses.get(deviceAddress);
        return refCount != null ? refCount : 0;
    }

    public void addDeviceAddressListener(
            DeviceAddressListener deviceAddressListener) {
        listeners.add(deviceAddressListener);
    }

    public void removeDeviceAddressListener(
            DeviceAddressListener deviceAddressListener) {
        listeners.remove(deviceAddressListener);
    }

    private void notifyDeviceAddressAdded(
            DeviceAddress deviceAddress,
            int refCount) {
        for (DeviceAddressListener listener : listeners) {
            listener.deviceAddressAdded(deviceAddress, refCount);
        }
    }

    private void notifyDeviceAddressRemoved(
            DeviceAddress deviceAddress,
            int refCount) {
        for (DeviceAddressListener listener : listeners) {
            listener.deviceAddressRemoved(deviceAddress, refCount);
        }
    }

    private static DeviceAddress[] load(File file)
            throws FileNotFoundException {
        // The DeviceAddress class loader lets stored address subclasses be resolved while
        // decoding.
        final XMLDecoder decoder = new XMLDecoder(
                new BufferedInputStream(new FileInputStream(file)),
                null,
                null,
                DeviceAddress.class.getClassLoader());
        DeviceAddress[] deviceAddresses;
        try {
            // The cast is inside the try, so a file whose top object is not a DeviceAddress[] is
            // handled like a corrupted one.
            deviceAddresses = (DeviceAddress[]) decoder.readObject();
        } catch (RuntimeException e) {
            LOGGER.error("File " + file + " is corrupted!", e);
            deviceAddresses = new DeviceAddress[0];
        }
        // Reached on both paths, so the decoder and file stream are closed after a failed read as
        // well.
        decoder.close();
        return deviceAddresses;
    }

    private static void save(File file,
            DeviceAddress[] deviceAddresses)
            throws FileNotFoundException {

        // FileOutputStream truncates the file before writing, so the previous contents are
        // replaced.
        final XMLEncoder encoder = new XMLEncoder(
                new BufferedOutputStream(new FileOutputStream(file)));
        try {
            encoder.writeObject(deviceAddresses);
        } catch (RuntimeException e) {
            LOGGER.error("Failed to update " + file + "!", e);
        }
        encoder.close();
    }
}
