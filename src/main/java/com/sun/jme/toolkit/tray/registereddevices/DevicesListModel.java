/*
 * Backs a Swing JList with device registration records kept sorted by name, ignoring case, and a
 * map from device id to DeviceState used to render each row. The constructor sorts the caller's
 * list in place and keeps both the list and the map by reference. addDevice inserts at the sorted
 * position, removeDevice deletes by id, and updateDeviceState either updates a state or falls back
 * to addDevice. Each of these fires the matching list-data event so attached views repaint.
 */
package com.sun.jme.toolkit.tray.registereddevices;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceState;
import com.sun.jme.toolkit.deviceRegistry.api.RegistrationData;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;

public class DevicesListModel extends AbstractListModel {
    private static String DEVICE_ADDR = "DEVICE_ADDR";

    /**
     * Compares upper-cased names, so "alpha" and "Alpha" tie. A device with a null name would
     * throw here.
     */
    private static Comparator<RegistrationData> regDataComparator = new Comparator<RegistrationData>() {
        public int compare(final RegistrationData regData1, final RegistrationData regData2) {
            return regData1.getName().toUpperCase().compareTo(regData2.getName().toUpperCase());
        }
    };

    private List<RegistrationData> devicesData;
    private Map<Integer, DeviceState> devicesStates;

    public DevicesListModel(final List<RegistrationData> devicesData,
                            final Map<Integer, DeviceState> devicesStates) {
        // This mutates the caller's list. Later add/remove calls also change that same list.
        Collections.sort(devicesData, regDataComparator);
        this.devicesData = devicesData;
        this.devicesStates = devicesStates;
    }

    public int getSize() {
        return devicesData.size();
    }

    /**
     * Returns HTML text. A device with a DEVICE_ADDR property shows as "name&nbsp;[addr]", e.g.
     * "<html>Phone&nbsp;[host:1]", and is grayed when its state is UNAVAILABLE. Such a device must
     * have a state entry.
     */
    public Object getElementAt(final int index) {
        String deviceName = devicesData.get(index).getName();
        // The DEVICE_ADDR property must be a String or null, or the cast throws
        // ClassCastException.
        String deviceAddr = (String) devicesData.get(index).getProperty(DEVICE_ADDR);
        String text = null;
        if (deviceAddr != null) {
            text = deviceName + "&nbsp;[" + deviceAddr + "]";
            if (devicesStates.get(devicesData.get(index).getId()).equals(DeviceState.UNAVAILABLE)) {
                text = "<font color=gray>" + text + "</font>";
            }
        } else {
            text = deviceName;
        }
        return "<html>" + text;
    }

    public RegistrationData getDeviceData(final int deviceIndex) {
        return devicesData.get(deviceIndex);
    }

    public DeviceState getDeviceState(final int deviceId) {
        return devicesStates.get(deviceId);
    }

    /**
     * Scans for the first device that sorts strictly after the new one and inserts before it,
     * keeping the list ordered. Equal names go after existing ones, e.g. inserting "b" into [a, c]
     * lands at index 1.
     */
    public void addDevice(final RegistrationData registrationData, final DeviceState state) {
        boolean added = false;
        for (int i = 0; i < devicesData.size(); i++) {
            if (regDataComparator.compare(registrationData, devicesData.get(i)) < 0) {
                devicesData.add(i, registrationData);
                devicesStates.put(registrationData.getId(), state);
                fireIntervalAdded(this, i, i);
                added = true;
                break;
            }
        }
        // Reached when no existing name sorts after the new one, or when the list is empty. The
        // device is then appended at index size - 1.
        if (!added) {
            devicesData.add(registrationData);
            devicesStates.put(registrationData.getId(), state);
            fireIntervalAdded(this, devicesData.size() - 1, devicesData.size() - 1);
        }
    }

    /**
     * Only the first device with a matching id is removed, and the state map is left untouched. An
     * unknown id changes nothing and fires no event.
     */
    public void removeDevice(final int deviceId) {
        for (int i = 0; i < devicesData.size(); i++) {
            if (devicesData.get(i).getId() == deviceId) {
                devicesData.remove(i);
                fireIntervalRemoved(this, i, i);
                break;
            }
        }
    }

    public void updateDeviceState(final RegistrationData registrationData, final DeviceState state) {
        // Membership is tested with RegistrationData.equals, while the index to repaint is found
        // by comparing ids.
        if (devicesData.contains(registrationData)) {
            devicesStates.put(registrationData.getId(), state);
            for (int i = 0; i < devicesData.size(); i++) {
                if (devicesData.get(i).getId() == registrationData.getId()) {
                    fireContentsChanged(this, i, i);
                    break;
                }
            }
        } else {
            // An unseen device is inserted in sorted order, and addDevice also records its state.
            addDevice(registrationData, state);
        }
    }

}
