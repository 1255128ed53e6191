/*
 * Holds one device's properties as strings that are set one by one and read back through the
 * DeviceProperties interface. Arguments and the boot class path arrive as comma-separated text,
 * which splitString cuts into trimmed tokens; the boot class path can also arrive as an array.
 * Array getters hand out copies and give null when nothing, or an empty list, was stored.
 */
package com.sun.jme.toolkit.deviceadapter.api;

import java.util.StringTokenizer;

public class DevicePropertiesHolder implements DeviceProperties {
	private String description;
	private String screenWidth;
	private String screenHeight;
	private String bitDepth;
	private String isTouch;
	private String isColor;
	private String securityDomains;
	private String configuration;
	private String profile;
    private String arguments[];
    private String bootClassPath[];
    private String skinName;

	public DevicePropertiesHolder() {

	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(String screenWidth) {
		this.screenWidth = screenWidth;
	}

	public String getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(String screenHeight) {
		this.screenHeight = screenHeight;
	}

	public String getBitDepth() {
		return bitDepth;
	}

	public void setBitDepth(String bitDepth) {
		this.bitDepth = bitDepth;
	}

   /**
    * Returns the text exactly as given to setIsTouch; isColor works the same way, and neither is
    * turned into a boolean.
    */
   public String isTouch() {
		return isTouch;
	}

	public void setIsTouch(String isTouch) {
		this.isTouch = isTouch;
	}

   public String isColor() {
		return isColor;
	}

	public void setIsColor(String isColor) {
		this.isColor = isColor;
	}

	public String getSecurityDomains() {
		return securityDomains;
	}

	public void setSecurityDomains(String securityDomains) {
		this.securityDomains = securityDomains;
	}

	public String getConfiguration() {
		return configuration;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}
    
	public String[] getArguments() {
		// A copy keeps callers from changing the stored array; setArguments("") stores an empty
		// array, which is returned as null.
		return (arguments != null && arguments.length>0) ? (String [])arguments.clone() : null;
	}
    
	public void setArguments(String arg) {
		arguments = splitString( arg );
	}
    
	public String[] getBootClassPath() {
		return (bootClassPath != null && bootClassPath.length>0) ?
                 (String [])bootClassPath.clone() : null;
	}
    
   public void setBootClassPath(String arg) {
      bootClassPath = splitString( arg );      
	}
  
  /**
   * Stores a copy, so later edits to the caller's array do not show up here.
   */
  public void setBootClassPathAsArray(String[] arg) {
    bootClassPath = (String [])arg.clone();
	}
      
    // Splits a comma-separated list into trimmed tokens
    private static String [] splitString(String arg) {
		if (arg == null ) return null;
		// Adjacent commas give no empty token, so "a,,b" yields two entries; a token of only
		// spaces, as in "a, ,b", becomes an empty string after trim.
		StringTokenizer tok = new StringTokenizer( arg, "," );
		// countTokens sizes the array exactly before any token is consumed.
		String [] ret = new String[ tok.countTokens() ];
		int n = 0;
		while ( tok.hasMoreElements() ) {
			ret[ n++ ] = ((String)tok.nextElement()).trim();
		}
		return ret;
	}

    public String getSkin() {
	return skinName;
    }

    public void setSkin(String name) {
	this.skinName = name;
    }


}
