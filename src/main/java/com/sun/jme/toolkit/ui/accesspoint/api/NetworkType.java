/*
 * Lists the network kinds with fixed ids from 100 to 103, converts lowercase names such as
 * "service_specific" into constants, and shows a localized label for each.
 */
package com.sun.jme.toolkit.ui.accesspoint.api;

import com.sun.kvem.util.ToolkitResources;

public enum NetworkType{
    UNKNOWN(100),
    PUBLIC(101),
    PRIVATE(102),
    SERVICE_SPECIFIC(103);
    
    private int num;
    NetworkType(int num){
        this.num = num;
    }

    public int getId(){
        return num;
    }

    /**
     * Matching is exact and case-sensitive. Any other string throws IllegalArgumentException, and
     * null throws NullPointerException.
     */
    public static NetworkType getByString(String networkType){
           
        NetworkType ret = null;

        if (networkType.equals("public")) ret = PUBLIC;
        else if (networkType.equals("private")) ret = PRIVATE;
        else if (networkType.equals("service_specific")) ret = SERVICE_SPECIFIC;
        else if (networkType.equals("unknown")) ret = UNKNOWN;
        else
            throw new IllegalArgumentException("Wrong network type name: '" + networkType + "'");
        return ret;
    }
    
    public String toString(){
        // Builds the resource key from the constant name, e.g. "ACCESS_POINT.NETWORK_TYPE.PUBLIC".
        return ToolkitResources.getString("ACCESS_POINT.NETWORK_TYPE." + name());
    }
}
