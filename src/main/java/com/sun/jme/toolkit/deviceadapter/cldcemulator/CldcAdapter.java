/*
 * Seeds a device's work directory with an appdb directory by copying the one under the runtime
 * path, using the device manager to find where that device's work directory is. Collaborators
 * arrive through setters and must be set before init runs; copy failures are logged rather than
 * thrown.
 */
package com.sun.jme.toolkit.deviceadapter.cldcemulator;

import com.sun.jme.toolkit.deviceRegistry.api.DeviceManager;
import com.sun.jme.toolkit.deviceadapter.genericemulator.DefaultDeviceClassAdapter;
import com.sun.jme.toolkit.environment.WorkdirHelper;
import com.sun.jme.toolkit.util.io.FileUtils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public final class CldcAdapter extends DefaultDeviceClassAdapter {
    private static final Logger LOGGER = Logger.getLogger(CldcAdapter.class);
    private WorkdirHelper workdirHelper;
    private File runtimePath;
    private DeviceManager deviceManager;

    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    public void setWorkdirHelper(WorkdirHelper workdirHelper) {
        this.workdirHelper = workdirHelper;
    }

    public final void setRuntimePath(File runtimePath) {
        this.runtimePath = runtimePath;
    }

    /**
     * Copies the runtime's appdb into this device's work directory. Set the device manager first;
     * without it this throws NullPointerException.
     */
    public void init(int deviceId) {
        try {
            File deviceWorkDir = deviceManager.getDeviceWorkDirectory(deviceId);
            File appDbDir = new File(deviceWorkDir, "appdb");
            // If runtimePath was never set, the null parent makes this resolve to a relative
            // "appdb" path.
            File runtimeAppDbDir = new File(runtimePath, "appdb");
            // mkdir creates only this last level and just returns false if it already exists.
            appDbDir.mkdir();
            FileUtils.copyDirectory(runtimeAppDbDir, appDbDir, true);
        } catch (IOException e) {
            // init still returns normally, so callers cannot tell that the copy failed.
            LOGGER.error("Can't initialize CldcAdapter", e);
        }
    }
}
