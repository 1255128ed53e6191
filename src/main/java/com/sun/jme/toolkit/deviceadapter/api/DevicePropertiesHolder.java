/*
 * Holds one device's settings, mostly as strings that the setters store exactly as given. The
 * argument and boot class path lists come in as comma-separated text, which splitString turns into
 * arrays of trimmed entries. The array getters return clones, so callers cannot change the stored
 * arrays, and they return null when a list is empty. A secondary screen counts as supported once
 * its width is set, and the API list falls back to the boot class path until it is set on its own.
 */
package com.sun.jme.toolkit.deviceadapter.api;

import java.util.StringTokenizer;

/**
 * Implementation of @see DeviceProperties interface. 
 */
public class DevicePropertiesHolder implements DeviceProperties {
    private String description;
    private String screenWidth;
    private String screenHeight;
    private String bitDepth;
    /**
     * isTouch and isColor are kept as strings, not booleans, so callers must interpret their
     * values themselves.
     */
    private String isTouch;
    private String isColor;
    private String securityDomains;
    private String configuration;
    private String profile;
    /**
     * A null apis field means the API list is taken from bootClassPath instead.
     */
    private String arguments[], bootClassPath[], apis[];
    private String skinName;
    private String secondaryScreenWidth;
    private String secondaryScreenHeight;
    private boolean supportFileProtocol;
 
    /** {@inheritDoc} */
    public String getDescription() {
        return description;
    }
    
    /** {@inheritDoc} */
    public void setDescription(String description) {
        this.description = description;
    }
    
    /** {@inheritDoc} */
    public String getScreenWidth() {
        return screenWidth;
    }
    
    /** {@inheritDoc} */
    public void setScreenWidth(String screenWidth) {
        this.screenWidth = screenWidth;
    }
    
    /** {@inheritDoc} */
    public String getScreenHeight() {
        return screenHeight;
    }
    
    /** {@inheritDoc} */
    public void setScreenHeight(String screenHeight) {
        this.screenHeight = screenHeight;
    }
    
    /** {@inheritDoc} */
    public String getBitDepth() {
        return bitDepth;
    }
    
    /** {@inheritDoc} */
    public void setBitDepth(String bitDepth) {
        this.bitDepth = bitDepth;
    }
    
    /** {@inheritDoc} */
    public String isTouch() {
        return isTouch;
    }
    
    /** {@inheritDoc} */
    public void setIsTouch(String isTouch) {
        this.isTouch = isTouch;
    }
    
    /** {@inheritDoc} */
    public String isColor() {
        return isColor;
    }
    
    /** {@inheritDoc} */
    public void setIsColor(String isColor) {
        this.isColor = isColor;
    }
    
    /** {@inheritDoc} */
    public String getSecurityDomains() {
        return securityDomains;
    }
    
    /** {@inheritDoc} */
    public void setSecurityDomains(String securityDomains) {
        this.securityDomains = securityDomains;
    }
    
    /** {@inheritDoc} */
    public String getConfiguration() {
        return configuration;
    }
    
    /** {@inheritDoc} */
    public void setConfiguration(String configuration) {
        this.configuration = configuration; 
    }
    
    /** {@inheritDoc} */
        public String getProfile() {
        return profile;
    }
    
    /** {@inheritDoc} */
    public void setProfile(String profile) {
        this.profile = profile;
    }
    
    /** {@inheritDoc} */
    public String[] getArguments() {
        // An empty array and an unset field both give null here. For example, setArguments("")
        // makes an array with zero tokens, so this getter returns null.
        return ((arguments!=null && arguments.length > 0) ? (String []) arguments.clone() : null);
    }
    
    /** {@inheritDoc} */
    public void setArguments(String arguments) {
         // A null argument is passed through splitString as null, which clears the list.
         this.arguments = splitString(arguments);
    }
    
    /** {@inheritDoc} */
    public String[] getBootClassPath() {
        return ((bootClassPath!=null && bootClassPath.length > 0) ?(String[]) bootClassPath.clone() : null);
    }
    
    /** {@inheritDoc} */
    public void setBootClassPath(String bootClassPath) {
        this.bootClassPath = splitString(bootClassPath);
    }
    
    /** {@inheritDoc} */
    public void setBootClassPathAsArray(String bootClassPath[]) {
        // Calling clone on a null array throws NullPointerException, while setBootClassPath
        // accepts null.
        this.bootClassPath = (String[]) bootClassPath.clone();
    }
    
    /** A device has a secondary screen when its width is set. */
    public boolean isSecondaryScreenSupported() {
        // Only the width is checked, so the secondary screen height may still be null when this
        // returns true.
        return secondaryScreenWidth != null;
    }

    public String getSecondaryScreenWidth() {
        return secondaryScreenWidth;
    }

    public void setSecondaryScreenWidth(String secondaryScreenWidth) {
        this.secondaryScreenWidth = secondaryScreenWidth;
    }

    public String getSecondaryScreenHeight() {
        return secondaryScreenHeight;
    }

    public void setSecondaryScreenHeight(String secondaryScreenHeight) {
        this.secondaryScreenHeight = secondaryScreenHeight;
    }

    /** The device's APIs are the jars of its boot class path, unless set apart. */
    public String[] getApis() {
        // When apis is unset, an empty boot class path gives null. An apis array that was set
        // empty returns an empty clone instead.
        return apis != null ? (String[]) apis.clone() : getBootClassPath();
    }

    public void setApisAsArray(String[] apis) {
        // A null argument throws NullPointerException here.
        this.apis = (String[]) apis.clone();
    }

    /** {@inheritDoc} */
    public boolean getSupportFileProtocol() {
        return supportFileProtocol;
    }

    public void setSupportFileProtocol(boolean supportFileProtocol) {
        this.supportFileProtocol = supportFileProtocol;
    }

    public String getSkin() {
        return skinName;
    }
    
    /** {@inheritDoc} */
    public void setSkin(String skinName) {
        this.skinName = skinName;
    }
        
    /**
     * Splits a string separated by comma (,) into an array of strings
     * 
     * @param str the comma (,) separated string
     * 
     * @return array of comma (,) separated strings
     */
    public static String [] splitString(String str) {
        if(str == null){
            return null;
        }
        
        // Only commas are delimiters, and consecutive commas produce no empty token. For example,
        // "a,,b" yields two tokens, while "a, ,b" yields three, the middle one being a single
        // space.
        StringTokenizer st = new StringTokenizer(str, ",");
        // The array is sized from countTokens before the loop runs, so it holds exactly the tokens
        // that the loop reads.
        String array[] = new String[st.countTokens()];
        
        int i = 0;
        while(st.hasMoreElements()) {
            // Trimming turns a whitespace-only token into an empty string, which is kept. For
            // example, " x.jar , y.jar" becomes the array x.jar, y.jar.
            array[i++] = ((String)st.nextElement()).trim();
        }
        return array;
    }    
}
