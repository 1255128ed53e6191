/*
 * Wraps the host's network interfaces that are up, have a non-blank display name and have at least
 * one address with no loopback address among them, plus one shared DISCONNECTED entry that has no
 * interface. The first call to getNetworkInterfaces scans the host once and caches the results in
 * two static lists. Later calls reuse those lists, so interfaces that change afterwards are not
 * seen. Positions in the list that starts with DISCONNECTED act as ids: getId maps an entry to its
 * index and getNetworkInterface maps back, with DISCONNECTED at 0. Equality compares display names
 * only.
 */
package com.sun.jme.toolkit.ui.accesspoint.api;

import com.sun.kvem.util.ToolkitResources;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

   public class NetworkInterfaceSelector {
    public final static NetworkInterfaceSelector DISCONNECTED;
    
    /**
     * Caches the accepted interfaces only. The second list holds DISCONNECTED first, followed by
     * the same entries.
     */
    private static List<NetworkInterfaceSelector> list = new LinkedList<NetworkInterfaceSelector>();
    private static List<NetworkInterfaceSelector> listIncludingDisconnectedInterfce = new LinkedList<NetworkInterfaceSelector>();
    private static final Logger LOGGER = Logger.getLogger(NetworkInterfaceSelector.class);

    static {
      DISCONNECTED = new NetworkInterfaceSelector("DISCONNECTED", null);
    }

    public String name;
    public NetworkInterface networkInterface;
    
    public NetworkInterfaceSelector(String name, NetworkInterface networkInterface) {
       this.name = name;
       this.networkInterface = networkInterface;
    }
    
    public boolean isDisconnected(){
        return this == DISCONNECTED;
    }
    public String getName(){
        return name;
    }
    public byte[] getIP4(){
        return getIP(4);
    }
    public byte[] getIP16(){
        return getIP(16);
    }
    /**
     * Returns the first address whose byte length equals the argument (4 for IPv4, 16 for IPv6).
     * It returns an empty array for DISCONNECTED or when no address has that length.
     */
    public byte[] getIP(int listLenght){
        if (isDisconnected()) return new byte[0];
        byte[] tmp;
        Enumeration inetAddressesEnum = networkInterface.getInetAddresses(); 
        while(inetAddressesEnum.hasMoreElements()){
            tmp = ((InetAddress)inetAddressesEnum.nextElement()).getAddress(); 
            if (tmp.length == listLenght) return tmp;
        }
        return new byte[0];
    }
    /**
     * Returns the index in the list that includes DISCONNECTED, so the first real interface gets
     * 1. An entry that is not found also gets 0, the same id as DISCONNECTED.
     */
    public int getId(){
        NetworkInterfaceSelector[] networkInterfaces = getNetworkInterfaces(true);
        for (int i = 0; i < networkInterfaces.length; i++){
            if (networkInterfaces[i].equals(this)) return i;
        }
        return 0;
    }
    public String toString(){
        return  (this == DISCONNECTED)?
            ToolkitResources.getString("ACCESS_POINT.NETWORK_INTERFACE.DISCONNECTED"):
            name;
    }
    public boolean equals(Object obj){
        if (obj instanceof NetworkInterfaceSelector)
            return ((NetworkInterfaceSelector)obj).getName().equals(name);
        else return false;
    }
    /**
     * An index outside the array, such as -1 or the array length, yields DISCONNECTED.
     */
    public static NetworkInterfaceSelector getNetworkInterface(int i){
        NetworkInterfaceSelector[] arr = getNetworkInterfaces(true);
        NetworkInterfaceSelector ret = DISCONNECTED;
        if (0 <= i && i < arr.length){
            ret = arr[i];
        }
        return ret;
        
    }
    /**
     * Returns the first real interface, or null when none was accepted.
     */
    public static NetworkInterfaceSelector getDefaultNetworkInterface(){
            NetworkInterfaceSelector[] arr = getNetworkInterfaces(false);
            if (arr != null && 0 < arr.length) return arr[0];
            else return null;
        }
    
    public synchronized static NetworkInterfaceSelector[] getNetworkInterfaces(boolean includeDisconnecedRelation) {
       // Both lists are empty only before the first fill, because every fill adds at least
       // DISCONNECTED. Being synchronized keeps concurrent first calls from filling the lists
       // twice.
       if (list.size() == 0 && listIncludingDisconnectedInterfce.size() == 0){
           try{
               Enumeration<NetworkInterface> netifacesEnum = NetworkInterface.getNetworkInterfaces();
               while(netifacesEnum.hasMoreElements()){
                   NetworkInterface netIface = netifacesEnum.nextElement();
                   // Each interface has its own try block, so one failing check skips only that
                   // interface.
                   try{
                   if(!netIface.isUp())
                       continue;

                   final String displayName = netIface.getDisplayName();
                   if(displayName == null || "".equals(displayName.trim()))
                       continue;

                   if(isAccepted(netIface)){
                       NetworkInterfaceSelector ni = new NetworkInterfaceSelector(netIface.getDisplayName(), netIface);
                       list.add(ni);
                   }
                   } catch (Exception ifaceExc) {
                       // an interface that cannot be checked is ignored
                   }
               }
           } catch (Exception exc) {
               // interfaces that cannot be listed are ignored
           }
           // Added even when listing failed, so the id-based lookups always have entry 0.
           listIncludingDisconnectedInterfce.add(DISCONNECTED);
           listIncludingDisconnectedInterfce.addAll(list);
       }
       NetworkInterfaceSelector[] ret;
       if (includeDisconnecedRelation) {
           // Returns a fresh array on each call, so callers that change it leave the cached lists
           // intact.
           ret = listIncludingDisconnectedInterfce.toArray(new NetworkInterfaceSelector[0]);
       } else {
           ret = list.toArray(new NetworkInterfaceSelector[0]);
       }
       return ret;
    }
    
    // accepts interfaces that have addresses, none of them a loopback address
    private static boolean isAccepted(NetworkInterface netIface) {
         // An interface with no addresses is rejected, and so is one with any loopback address
         // among several.
         boolean hasLoopback = false;
         boolean hasAddrress = false;
        for( Enumeration<InetAddress> addrSet = netIface.getInetAddresses(); addrSet.hasMoreElements(); )
        {
            hasAddrress = true;
            InetAddress address = addrSet.nextElement();
            if(address.isLoopbackAddress()){
               hasLoopback = true;
            }
         }
         return hasAddrress && !hasLoopback;
    }
}
