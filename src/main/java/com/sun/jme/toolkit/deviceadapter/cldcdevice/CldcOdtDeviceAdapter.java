/*
 * Builds CLDC device connections for the generic ODT adapter. Each connection gets its own working
 * directory, keyed by its device id, and its debug proxy is handed to the midlet bridge factory.
 * Both collaborators come in through setters and must be set before any connection is created,
 * because the factory method uses both of them.
 */
package com.sun.jme.toolkit.deviceadapter.cldcdevice;

import com.sun.jme.emulator.cldc.MidletBridgeFactory;
import com.sun.jme.services.productdesc.ProductInstanceId;
import com.sun.jme.toolkit.deviceadapter.genericdevice.DeviceConnection;
import com.sun.jme.toolkit.deviceadapter.genericdevice.GenericOdtDeviceAdapter;
import com.sun.jme.toolkit.deviceadapter.genericdevice.ProductParams;
import com.sun.jme.toolkit.devicedetection.odt.OdtProductAddress;
import com.sun.jme.toolkit.environment.WorkdirHelper;

public class CldcOdtDeviceAdapter
    extends GenericOdtDeviceAdapter
    implements  CldcOdtDeviceAdapterMBean {
  private WorkdirHelper workdirHelper;
  private MidletBridgeFactory midletBridgeFactory;
  
  public void setWorkdirHelper(WorkdirHelper workdirHelper) {
    this.workdirHelper = workdirHelper;
  }

  public void setMidletBridgeFactory(MidletBridgeFactory midletBridgeFactory) {
    this.midletBridgeFactory = midletBridgeFactory;
  }

  /**
   * Factory method. CldcOdtDeviceAdapter creates CldcDeviceConnection.
   *
   * @param deviceId    generated device id
   * @param product     Product
   * @param deviceAddr  OdtProductAddress used to create connection
   * @param productParams product parameters
   * @return CldcDeviceConnection
   */
  protected DeviceConnection createDeviceConnection(
      int deviceId, ProductInstanceId product, OdtProductAddress deviceAddr,
      ProductParams productParams) {
    // The work directory name is the device id in decimal, so id 3 resolves to
    // deviceWorkDirectory("3"), passed on as an absolute path.
    CldcDeviceConnection connection = new CldcDeviceConnection(deviceId,
        product, deviceAddr, productParams,
        workdirHelper.deviceWorkDirectory(Integer.toString(deviceId)).
        getAbsolutePath());
    // The bridge factory receives this connection's debug proxy before the connection is returned
    // to the caller.
    midletBridgeFactory.setDebugProxy(connection.getDebugProxy());
    return connection;
  }
}
