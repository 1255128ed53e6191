package com.sun.jme.toolkit.ui.accesspoint;

import com.sun.jme.toolkit.ui.accesspoint.api.AccessPoint;
import com.sun.jme.toolkit.ui.accesspoint.api.BearerType;
import com.sun.jme.toolkit.ui.accesspoint.api.NetworkInterfaceSelector;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Server side part, for handling events from your emulator.
 * 
 */
public class AccessPointProxyServer
{
  
  /**
   * The property name carried by every event this server fires.
   */
  public static final String ACCESSPOINT_PROXY_PROPERTY = "AccessPointProxy";

  /**
   * Set only by the constructor. The static methods require an instance to exist first.
   */
  private static AccessPointProxyServer INSTANCE;

  private byte[] defaultNetworkInterfaceIP;

  private final List<AccessPointProxy> accessPointRegistry = new ArrayList<AccessPointProxy>();
  private final List<AccessPointProxy> additionalAccessPointRegistry = new ArrayList<AccessPointProxy>();
  private PropertyChangeListener propertyChangeForwarder = new PropertyChangeForwarder();
  
  private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

  private static final Logger LOGGER = Logger.getLogger(AccessPointProxyServer.class);

  // **************************************************************************
  // Methods for the javacall layer, backed by a single server instance
  // **************************************************************************
  public static AccessPointProxyServer getInstance()
  {
    return INSTANCE;
  }

  public AccessPointProxyServer()
  {
    // A second construction throws. INSTANCE is never cleared.
    if (INSTANCE != null)
      throw new IllegalStateException("Instance of AccessPointProxyServer already exists"); //NOI18N
    INSTANCE = this;
  }

  /**
   * Return the IDs of all registered access points.
   * 
   * @return the registered ids.
   */
  public static int[] getAllIds()
  {
    return getInstance().getAccessPointIds();
  }

  /**
   * Return access point info for a given id.
   * 
   * @param id the of the desired access point
   * @return serialized AccessPoint, or an empty array on error.
   */
  public static byte[] getInfo(final int id)
  {
    // The field order and encoding below form the returned format. Reordering or retyping any
    // field changes what callers decode.
    final ByteArrayOutputStream bout = new ByteArrayOutputStream();
    final JavacallDataOutputStream dout = new JavacallDataOutputStream(bout);

    try
    {
      final AccessPoint ap = getInstance().getAccessPointProxy(id).getAccessPointInfo();
      dout.writeInt(ap.getId());
      dout.writeInt(ap.getPriority());

      // name
      dout.writeString(ap.getName());

      // bearer type
      dout.writeInt(ap.getBearerType().getId());

      // network type
      dout.writeInt(ap.getNetworkType().getId());

      // service type
      dout.writeString(ap.getServiceType());

      // use proxy authentification
      dout.writeBoolean(ap.isUseHttpProxyAuth());

      // proxy
      dout.writeString(ap.getHttpProxy());

      // user
      dout.writeString(ap.getHttpProxyUserName());

      // password
      dout.writeString(ap.getDecodedHttpProxyPassword());

      dout.flush();
      return bout.toByteArray();
    }
    catch (Throwable th)
    {
      // Any failure while writing yields an empty array, never a partial one.
      return new byte[0];
    }
  }

  private static void writeString(final DataOutputStream dout, final String str) throws IOException
  {
    dout.writeInt(str.length());
    dout.writeChars(str);
  }

  /**
   * Return true if the give access point is available for connections.
   * 
   * @param id of the access point
   * @return true if the given access point is available.
   */
  public static boolean isAvailable(final int id)
  {
    final AccessPointProxy accessPointProxy = getInstance().getAccessPointProxy(id);
    if (accessPointProxy != null)
    {
      return accessPointProxy.getAccessPointInfo().isAvailable();
    }
    return false;
  }

  /**
   * Return true if the give access point is in a connected state.
   * 
   * @param id of the access point
   * @return true if the given access point is connected.
   */
  public static boolean isConnected(final int id)
  {
    final AccessPointProxy accessPointProxy = getInstance().getAccessPointProxy(id);
    if (accessPointProxy != null)
    {
      return accessPointProxy.getAccessPointInfo().isConnected();
    }
    return false;
  }

  /**
   * Return the SSID of the given access point.
   * 
   * @param id of the access point
   * @return SSID of the given access point or null if its not a wifi access point.
   */
  public static String getWifiSSID(final int id)
  {
    final AccessPoint ap = getInstance().getAccessPointProxy(id).getAccessPointInfo();
    if (ap.getBearerType() == BearerType.WIFI)
    {
      return ap.getWifiSSID();
    }
    return null;
  }

  /**
   * Return the WIFI signal strength of the given access point.
   * 
   * @param id of the access point
   * @return signal strength of the given access point or -1 if its not a wifi access point.
   */
  public static int getWifiSignalLevel(final int id)
  {
    final AccessPoint ap = getInstance().getAccessPointProxy(id).getAccessPointInfo();
    if (ap.getBearerType() == BearerType.WIFI)
    {
      return ap.getWifiStrength();
    }
    // Returns -1 for access points that are not WIFI.
    return -1;
  }
  
  /**
   * Return the number of subscribers.
   * 
   * @return the number of distinct subscriber ids; access points with subscriber id -1 are not
   *         counted.
   */
  public static int getMaxNumbersOfSubscribers()
  {
    return getInstance().getMaxNumbersOfSubscribers_();
  }

  /**
   * get the local IP address of the selected Network Interface for the given access point.
   * 
   * @param accessPointId id of the access point or -1 for the default access point.
   * @param asNum return the numeric or string representation.
   * @return the local IP address used in the access point.
   */
  public static byte[] getNetworkInterfaceIP(final int accessPointId, final int asNum)
  {
    return getInstance().getSelectedNetworkInterfaceIP(accessPointId, asNum);
  }

  /**
   * return the list of usable access points for a special subscriber. An access point is usable if
   * its subscriber id is the given one or -1, and its bearer type is CSD or PSD.
   * 
   * @param subscriberId for whom the list of usable access points is needed.
   * 
   * @return the usable IDs.
   */
  public static int[] getAccessPointsForSubscriber(final int subscriberId)
  {
    // IDs come in registry order: main registry first, then the additional one.
    final List<AccessPointProxy> res = getInstance().getAccessPointsForSubscriber_(subscriberId);

    final int[] ids = new int[res.size()];
    for (int i = 0; i < ids.length; i++)
    {
      ids[i] = res.get(i).getAccessPointInfo().getId();
    }
    return ids;
  }

  // **************************************************************************
  // End of methods for the javacall layer
  // **************************************************************************

  public void start()
  {
  }

  int getMaxNumbersOfSubscribers_()
  {
    // The set collapses duplicates. For example, subscriber ids {2, 2, 5, -1} give 2.
    final Set<Integer> res = new HashSet<Integer>();
    List<AccessPointProxy> helper = new ArrayList<AccessPointProxy>();
    helper.addAll(this.accessPointRegistry);
    helper.addAll(this.additionalAccessPointRegistry);
    for (AccessPointProxy proxy : helper)
    {
      if (proxy.getAccessPointInfo().getSubscriberId() != -1)
      {
        res.add(proxy.getAccessPointInfo().getSubscriberId());
      }
    }
    return res.size();
  }

  private List<AccessPointProxy> getAccessPointsForSubscriber_(final int subscriberId)
  {
    List<AccessPointProxy> helper = new ArrayList<AccessPointProxy>();
    helper.addAll(this.accessPointRegistry);
    helper.addAll(this.additionalAccessPointRegistry);

    final List<AccessPointProxy> res = new ArrayList<AccessPointProxy>();
    for (AccessPointProxy proxy : helper)
    {
      // A subscriber id of -1 matches every subscriber.
      if (proxy.getAccessPointInfo().getSubscriberId() == subscriberId
          || proxy.getAccessPointInfo().getSubscriberId() == -1)
      {
        if (proxy.getAccessPointInfo().getBearerType().equals(BearerType.CSD)
            || proxy.getAccessPointInfo().getBearerType().equals(BearerType.PSD))
        {
          res.add(proxy);
        }
      }
    }
    return res;
  }

  public boolean findAccessPointByName(String s, AccessPointModel accessPointModel)
  {
    List<AccessPointProxy> helper = new ArrayList<AccessPointProxy>();
    helper.addAll(this.accessPointRegistry);
    helper.addAll(this.additionalAccessPointRegistry);
    for (AccessPointProxy proxy : helper)
    {
      // The identity check skips the model being edited, so keeping its own name is not a clash.
      // The match is case-sensitive.
      if (accessPointModel != proxy.getAccessPointInfo() && proxy.getAccessPointInfo().getName().equals(s))
      {
        return true;
      }
    }
    return false;
  }

  public AccessPointProxy[] getAccessPointProxy()
  {
    // A snapshot of the main registry only. Additional proxies are not included.
    return this.accessPointRegistry.toArray(new AccessPointProxy[this.accessPointRegistry.size()]);
  }

  private AccessPointProxy getAccessPointProxy(final int id)
  {
    // -1 selects the default access point, which is searched for only in the main registry.
    if (id == -1)
    {
      // DEFAULT ACCESS_POINT ID
      return this.getDefaultAccessPointProxy();
    }

    List<AccessPointProxy> helper = new ArrayList<AccessPointProxy>();
    helper.addAll(this.accessPointRegistry);
    helper.addAll(this.additionalAccessPointRegistry);
    for (AccessPointProxy ap : helper)
    {
      if (ap.getAccessPointInfo().getId() == id)
      {
        return ap;
      }
    }
    return null;
  }

  public AccessPointProxy getAccessPointProxyByIndex(int idx)
  {
    // Indexes into the main registry only. An out-of-range index throws IndexOutOfBoundsException.
    return this.accessPointRegistry.get(idx);
  }

  public AccessPointProxy getDefaultAccessPointProxy()
  {
    // The first access point marked default wins.
    for (AccessPointProxy ap : this.accessPointRegistry)
    {
      if (ap.getAccessPointInfo().isDefault())
      {
        return ap;
      }
    }
    return null;
  }

  public void setDefaultAccessPoint(final int defApId)
  {
    for (AccessPointProxy ap : this.accessPointRegistry)
    {
      AccessPoint ap_ = ap.getAccessPointInfo();
      // Only ids equal to defApId become default. An unknown id leaves no default at all.
      ap_.setDefault(ap_.getId() == defApId);
    }
  }

  public int getMaxId()
  {
    // Starts at 0, so empty registries give 0 and negative ids never raise the result.
    int maxId = 0;
    for (AccessPointProxy ap : this.accessPointRegistry)
    {
      final int apId = ap.getAccessPointInfo().getId();
      if (maxId < apId)
      {
        maxId = apId;
      }
    }
    for (AccessPointProxy ap : this.additionalAccessPointRegistry)
    {
      final int apId = ap.getAccessPointInfo().getId();
      if (maxId < apId)
      {
        maxId = apId;
      }
    }
    return maxId;
  }

  private int[] getAccessPointIds()
  {
    // Returns an empty array whenever the main registry is empty, even if additional proxies
    // exist.
    if (this.accessPointRegistry.isEmpty())
    {
      return new int[] {};
    }
    List<AccessPointProxy> helper = new ArrayList<AccessPointProxy>();
    helper.addAll(this.accessPointRegistry);
    helper.addAll(this.additionalAccessPointRegistry);
    final AccessPointProxy[] saps = helper.toArray(new AccessPointProxy[helper.size()]);
    final int[] ids = new int[saps.length];
    for (int i = 0; i < ids.length; i++)
    {
      ids[i] = saps[i].getAccessPointInfo().getId();
    }
    return ids;
  }

  public void updateTable()
  {
    // Code 3 with row -1 is the whole-table update. addAccessPointProxy uses 1 and
    // removeAccessPointProxy uses 2.
    this.pcs.firePropertyChange(new TablePropertyChangeEvent(this, ACCESSPOINT_PROXY_PROPERTY,
        3, -1));
  }

  /**
   * Binary search on the access point ids for the position to insert the given proxy.
   */
  private int getAccessPointProxyIndexToInsert(List<AccessPointProxy> proxies, AccessPointProxy actProxy)
  {
    // The list must be sorted by ascending id. An equal id returns that position, so the new proxy
    // goes before the existing one. Example: inserting id 5 into [1, 3, 7] returns 2, which gives
    // [1, 3, 5, 7].
    int low = 0;
    int high = proxies.size() - 1;
    while (low <= high)
    {
      int mid = (low + high) / 2;
      int diff = proxies.get(mid).getAccessPointInfo().getId() 
                - actProxy.getAccessPointInfo().getId();

      if (diff < 0)
      {
        low = low == mid? mid + 1 : mid;
      }
      else if (diff > 0)
      {
        high = high == mid? mid - 1 : mid;
      }
      else
      {
        // same id found
        return mid;
      }
    }
    return low;
  }

  public int addAccessPointProxy(final AccessPointProxy proxy)
  {
    // Attaches the forwarder before insertion, so later changes to this proxy reach server
    // listeners.
    proxy.addPropertyChangeListener(this.propertyChangeForwarder);
    final int i = getAccessPointProxyIndexToInsert(this.accessPointRegistry, proxy);
    this.accessPointRegistry.add(i, proxy);
    this.pcs.firePropertyChange(new TablePropertyChangeEvent(this, ACCESSPOINT_PROXY_PROPERTY,
        1, i));

    return i;
  }

  /**
   * Additional proxies get no forwarder and no table event. They appear in id lookups but not in
   * default handling or getAccessPointProxy().
   */
  public void addAdditionalAccessPointProxy(final AccessPointProxy proxy)
  {
    final int i = getAccessPointProxyIndexToInsert(this.additionalAccessPointRegistry, proxy);
    this.additionalAccessPointRegistry.add(i, proxy);
  }

  public void removeAccessPointProxy(final int idx)
  {
    // An out-of-range index is ignored without an event.
    if (idx < 0 || this.accessPointRegistry.size() <= idx)
    {
      return;
    }
    final AccessPointProxy proxy = this.accessPointRegistry.get(idx);
    proxy.removePropertyChangeListener(this.propertyChangeForwarder);
    this.accessPointRegistry.remove(proxy);
    // Removing the default access point promotes the first remaining one.
    if (proxy.getAccessPointInfo().isDefault() && 0 < this.accessPointRegistry.size())
    {
      // set the first element as the default access point
      this.setDefaultAccessPoint(this.accessPointRegistry.get(0).getAccessPointInfo().getId());
    }
    this.pcs.firePropertyChange(new TablePropertyChangeEvent(this, ACCESSPOINT_PROXY_PROPERTY,
        2, idx));
  }

  public void removeAccessPoints()
  {
    // Removes from the end, so the remaining indexes stay valid. Each removal fires its own event.
    for (int idx = this.accessPointRegistry.size() - 1; 0 <= idx; idx--)
    {
      this.removeAccessPointProxy(idx);
    }
    this.additionalAccessPointRegistry.clear();

    // An event with a null property name reaches only listeners added without a name.
    this.pcs.firePropertyChange(new PropertyChangeEvent(this, null, null, null));
  }

  public byte[] getDefaultNetworkInterfaceIP()
  {
    // Stored and returned as given, without copying.
    return defaultNetworkInterfaceIP;
  }

  public void setDefaultNetworkInterfaceIP(byte[] defaultNetworkInterfaceIP)
  {
    this.defaultNetworkInterfaceIP = defaultNetworkInterfaceIP;
  }

  public byte[] getSelectedNetworkInterfaceIP(int accessPointId, int asNumric)
  {
    final AccessPointProxy proxy = (accessPointId == -1? this
        .getDefaultAccessPointProxy()
        : this.getAccessPointProxy(accessPointId));
    if (proxy != null)
    {
      final AccessPoint ap = proxy.getAccessPointInfo();
      NetworkInterfaceSelector intf = ap.getNetworkInterface();
      // A disconnected interface opens the selection dialog. The interface is read again
      // afterwards because the dialog may have changed it.
      if (intf.isDisconnected())
      {
        AccessPointPanel.selectNetworkInterfaceDialog(ap);
        intf = ap.getNetworkInterface();
      }
      return intf.getIP(asNumric);
    }
    return null;
  }

  public void addPropertyChangeListener(final String propertyName, PropertyChangeListener l)
  {
    this.pcs.addPropertyChangeListener(propertyName, l);
  }

  public void removePropertyChangeListener(final String propertyName, PropertyChangeListener l)
  {
    this.pcs.removePropertyChangeListener(propertyName, l);
  }

  /**
   * Strings are written as an int char count followed by two bytes per char. For example, "ab"
   * becomes 8 bytes. Null is written as count 0, so it encodes the same as "".
   */
  static class JavacallDataOutputStream extends DataOutputStream
  {

    public JavacallDataOutputStream(ByteArrayOutputStream bout)
    {
      super(bout);
    }

    public void writeString(String str) throws IOException
    {
      if (str == null)
      {
        this.writeInt(0);
      }
      else
      {
        this.writeInt(str.length());
        this.writeChars(str);
      }
    }
  }

  class PropertyChangeForwarder implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent evt)
    {
      // The index is the source's position in the main registry, or -1 when indexOf finds no
      // match.
      final IndexedEmbeddedPropertyChangeEvent e = new IndexedEmbeddedPropertyChangeEvent(
          AccessPointProxyServer.this, AccessPointProxyServer.ACCESSPOINT_PROXY_PROPERTY,
          AccessPointProxyServer.this.accessPointRegistry.indexOf(evt.getSource()), evt);
      AccessPointProxyServer.this.pcs.firePropertyChange(e);
    }
  }

}
