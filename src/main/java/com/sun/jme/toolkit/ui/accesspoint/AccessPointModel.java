/*
 * Wraps an AccessPoint so that each setter stores the new value through the superclass and then
 * tells registered listeners only when the value actually changed. All notifications pass through
 * one PropertyChangeSupport whose fire methods first set a dirty flag, so isDirty reports whether
 * any change was announced since the last clearDirty. The connected flag and the network interface
 * are kept in step: connecting with a disconnected interface opens a selection dialog,
 * disconnecting resets the interface to DISCONNECTED, and choosing a real interface connects.
 */
package com.sun.jme.toolkit.ui.accesspoint;

import com.sun.jme.toolkit.ui.accesspoint.api.AccessPoint;
import com.sun.jme.toolkit.ui.accesspoint.api.BearerType;
import com.sun.jme.toolkit.ui.accesspoint.api.NetworkInterfaceSelector;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class AccessPointModel extends AccessPoint
{

  /**
   * Set by every fire call of pcs and reset only by clearDirty; transient, like pcs, so neither is
   * serialized with the access point data.
   */
  private transient boolean isDirty;

  /**
   * Overrides the boolean, Object and int fire overloads so every event sent by the setters marks
   * the model dirty, even one that PropertyChangeSupport then drops as unchanged; the setters'
   * early returns are what keep an unchanged value from dirtying the model.
   */
  private transient PropertyChangeSupport pcs = new PropertyChangeSupport(AccessPointModel.this)
  {

    @Override
    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue)
    {
      AccessPointModel.this.isDirty = true;
      super.firePropertyChange(propertyName, oldValue, newValue);
    }

    @Override
    public void firePropertyChange(String propertyName, Object oldValue, Object newValue)
    {
      AccessPointModel.this.isDirty = true;
      super.firePropertyChange(propertyName, oldValue, newValue);
    }

    @Override
    public void firePropertyChange(String propertyName, int oldValue, int newValue)
    {
      AccessPointModel.this.isDirty = true;
      super.firePropertyChange(propertyName, oldValue, newValue);
    }
  };

  public boolean isDirty()
  {
    return isDirty;
  }

  public void setPriority(int newPriority)
  {
    int oldPriority = this.getPriority();
    super.setPriority(newPriority);
    // Unchanged value returns before firing, so setPriority(3) on a priority of 3 leaves isDirty
    // as it was.
    if (oldPriority == newPriority)
      return;
    pcs.firePropertyChange("priority", oldPriority, newPriority);
  }


  public void setName(String newName)
  {
    String oldName = this.getName();
    super.setName(newName);
    // A null old name never takes this early return, so null to null still reaches the fire call
    // and marks the model dirty.
    if (oldName != null && oldName.equals(newName))
      return;
    pcs.firePropertyChange("name", oldName, newName);
  }

  public void setServiceType(String newServiceType)
  {
    String oldServiceType = this.getServiceType();
    super.setServiceType(newServiceType);
    if (oldServiceType != null && oldServiceType.equals(newServiceType))
      return;
    pcs.firePropertyChange("serviceType", oldServiceType, newServiceType);
  }

  public void setBearerType(BearerType newBearerType)
  {
    BearerType oldBearerType = this.getBearerType();
    super.setBearerType(newBearerType);
    if (oldBearerType != null && oldBearerType.equals(newBearerType))
      return;
    pcs.firePropertyChange("bearerType", oldBearerType, newBearerType);
  }

  public void setAvailable(boolean newAvailable)
  {
    boolean oldAvailable = this.isAvailable();
    super.setAvailable(newAvailable);
    // Compares against the value read back from the superclass after setting, not against the
    // argument.
    if (oldAvailable == this.isAvailable())
      return;
    pcs.firePropertyChange("available", oldAvailable, newAvailable);
  }

  public void setConnected(boolean newConnected)
  {
    boolean oldConnected = this.isConnected();
    super.setConnected(newConnected);
    // Just connected while the selected interface is the DISCONNECTED selector, so the user is
    // asked through the dialog to choose an interface.
    if (this.isConnected() && this.getNetworkInterface() != null
        && getNetworkInterface().isDisconnected())
    {
      if (!AccessPointPanel.selectNetworkInterfaceDialog(this))
      {
        // Selection refused: undo the connection and report connected as false, returning before
        // the general change check.
        super.setConnected(false);
        pcs.firePropertyChange("connected", oldConnected, false);
        return;
      }
    }
    else
    {
      // Now disconnected while a real interface is still selected, so reset it to DISCONNECTED;
      // that call re-enters setNetworkInterface, which sees a disconnected interface and a false
      // flag and so does not call back here.
      if (!this.isConnected() && !this.getNetworkInterface().isDisconnected())
      {
        this.setNetworkInterface(NetworkInterfaceSelector.DISCONNECTED);
      }
    }
    if (oldConnected == this.isConnected())
      return;
    pcs.firePropertyChange("connected", oldConnected, newConnected);
  }

  public void setNetworkInterface(NetworkInterfaceSelector newNetworkInterface)
  {
    // Null is ignored, so this setter never clears the interface.
    if (newNetworkInterface == null)
      return;
    NetworkInterfaceSelector oldNetworkInterface = this.getNetworkInterface();
    super.setNetworkInterface(newNetworkInterface);
    // A real interface connects and DISCONNECTED disconnects; setConnected(true) then finds a real
    // interface and skips the dialog, and setConnected(false) finds the interface already
    // DISCONNECTED and leaves it.
    if (!this.getNetworkInterface().isDisconnected() && !this.isConnected())
    {
      this.setConnected(true);
    }
    else
    {
      if (this.getNetworkInterface().isDisconnected() && this.isConnected())
      {
        this.setConnected(false);
      }
    }
    // Identity comparison, so an equal but distinct selector object still fires a network event.
    if (oldNetworkInterface == this.getNetworkInterface())
      return;
    pcs.firePropertyChange("network", oldNetworkInterface, newNetworkInterface);
  }

  public void setHttpProxy(String newHttpProxy)
  {
    String oldHttpProxy = this.getHttpProxy();
    super.setHttpProxy(newHttpProxy);
    if (oldHttpProxy != null && oldHttpProxy.equals(newHttpProxy))
      return;
    pcs.firePropertyChange("httpProxy", oldHttpProxy, newHttpProxy);
  }

  public void setUseHttpProxyAuth(boolean newUseHttpProxyAuth)
  {
    boolean oldUseHttpProxyAuth = this.isUseHttpProxyAuth();
    super.setUseHttpProxyAuth(newUseHttpProxyAuth);
    if (oldUseHttpProxyAuth == newUseHttpProxyAuth)
      return;
    pcs.firePropertyChange("useHttpProxyAuth", oldUseHttpProxyAuth, newUseHttpProxyAuth);
  }

  public void setHttpProxyUserName(String newHttpProxyUserName)
  {
    String oldHttpProxyUserName = this.getHttpProxyUserName();
    super.setHttpProxyUserName(newHttpProxyUserName);
    if (oldHttpProxyUserName != null && oldHttpProxyUserName.equals(newHttpProxyUserName))
      return;
    pcs.firePropertyChange("httpProxyUserName", oldHttpProxyUserName, newHttpProxyUserName);
  }

  public void setHttpProxyPassword(String newHttpProxyPassword)
  {
    String oldHttpProxyPassword = this.getHttpProxyPassword();
    super.setHttpProxyPassword(newHttpProxyPassword);
    if (oldHttpProxyPassword != null && oldHttpProxyPassword.equals(newHttpProxyPassword))
      return;
    pcs.firePropertyChange("httpProxyPassword", oldHttpProxyPassword, newHttpProxyPassword);
  }
  
  public void setWifiStrength(int newWifiStrength)
  {
    int oldStrength = this.getWifiStrength();
    super.setWifiStrength(newWifiStrength);
    if (oldStrength == newWifiStrength)
      return;
    pcs.firePropertyChange("wifiStrength", oldStrength, newWifiStrength);
  }
  
  
  public void setWifiSSID(String newWifiSSID)
  {
    String oldSSID = this.getWifiSSID();
    super.setWifiSSID(newWifiSSID );
    
    if (oldSSID  != null && oldSSID.equals(newWifiSSID))
      return;
    pcs.firePropertyChange("wifiSSID", oldSSID, newWifiSSID);
  }

  public void setDefaultNetworkInterface()
  {
    // Goes straight to the superclass, so no event fires, the dirty flag is untouched and the
    // connected flag is not synchronized.
    super.setNetworkInterface(NetworkInterfaceSelector.getDefaultNetworkInterface());
  }

  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    pcs.addPropertyChangeListener(listener);
  }
  
  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    pcs.removePropertyChangeListener(listener);
  }

  /**
   * Package-private, so only code in this package can reset the dirty flag.
   */
  void clearDirty()
  {
    this.isDirty = false;
  }

}
