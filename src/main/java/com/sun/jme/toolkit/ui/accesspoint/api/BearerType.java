/*
 * Lists the network bearer kinds, each with a fixed numeric id from 0 to 6, and converts a
 * lowercase name into its constant. toString shows a localized label instead of the constant name.
 */
package com.sun.jme.toolkit.ui.accesspoint.api;

import com.sun.kvem.util.ToolkitResources;

   public enum BearerType {
    UNKNOWN(0),
    CSD(1),
    PSD(2),
    WIFI(3),
    WIMAX(4),
    BT(5),
    ETHERNET(6);
    
    private int num;
    BearerType(int num){
        this.num = num;
    }

    public int getId(){
        return num;
    }

    /**
     * Matching is exact and case-sensitive. Any other string throws IllegalArgumentException, and
     * a null name throws NullPointerException at the first equals call.
     */
    public static BearerType getByString(String bearerName){
           
        BearerType ret=null;

        if (bearerName.equals("csd")) ret = CSD;
        else if (bearerName.equals("psd")) ret = PSD;
        else if (bearerName.equals("wifi")) ret = WIFI;
        else if (bearerName.equals("wimax")) ret = WIMAX;
        else if (bearerName.equals("bt")) ret = BT;
        else if (bearerName.equals("ethernet")) ret = ETHERNET;
        else if (bearerName.equals("unknown")) ret = UNKNOWN;
            else
                throw new IllegalArgumentException("Wrong bearer type name: '" + bearerName + "'");

        return ret;
    }
    
    public String toString(){
        // Builds the resource key from the constant name, e.g. "ACCESS_POINT.BEARER_TYPE.WIFI".
        return ToolkitResources.getString("ACCESS_POINT.BEARER_TYPE." + name());
    }
}
