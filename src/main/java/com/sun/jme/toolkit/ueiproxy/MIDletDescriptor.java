package com.sun.jme.toolkit.ueiproxy;

import com.sun.kvem.util.ToolkitResources;

/**
 * <p>
 * Descriptor of server-side MIDlet</p>
 *
 */
public class MIDletDescriptor  implements Comparable<MIDletDescriptor> {

    /**
     * State values. WAIT_DEBUG lies outside the 0 to 2 range of the life-cycle states. Any other
     * value reads as WRONG_STATE in getStateInStringMode.
     */
    public static final int RUNNING = 0;
    public static final int PAUSED = 1;
    public static final int IDLE = 2;
    public static final int WAIT_DEBUG = 100;
    
    private String suiteName;
    private String vendor;
    private String classname;
    private String displayName;
    private String version;
    private String description;
    private int size;
    private String url;
    private String domain;
    private int state;
    private boolean isWaitStop = false;

    /**
     * Separator between the parts of composite keys and serialized fields.
     */
    public static final String separator = "$$$";

    /**
     * Construct a descriptor with expecified suite, vendor and classname.
     *
     * @param suiteName    name of suite
     * @param vendor       name of vendor
     * @param classname    midlet class name
     */
    public MIDletDescriptor(String suiteName, String vendor, String classname) {
        // This constructor leaves state at its default 0, which equals RUNNING, so isRunning()
        // returns true until setState is called.
        this.suiteName = suiteName;
        this.vendor = vendor;
        this.classname = classname;
    }
    
    /**
     * Construct a descriptor with midlet suite description data
     *
     * @param suiteName    name of suite
     * @param vendor       name of vendor
     * @param classname    midlet class name
     * @param displayName  display name of midlet
     * @param version      version string
     * @param description  description
     * @param size         size of suite
     * @param url          source
     * @param domain       security domain
     * @param runFlags     run flags
     */
    public MIDletDescriptor(String suiteName, String vendor, String classname,
                            String displayName, String version, String description,
                            int size, String url, String domain, int runFlags) {
        this(suiteName, vendor, classname);
        
        this.displayName = displayName;
        this.version = version;
        this.description = description;
        this.size = size;
        this.url = url;
        this.domain = domain;
        RunOptions options = AppManagerHelper.constructRunOptions(runFlags);
        // Only debug and suspend together start in WAIT_DEBUG. Any other flags give IDLE.
        if (options.isDebug() && options.isSuspend()) {
            state = WAIT_DEBUG;
        } else {
            state = IDLE;
        }
    }
    
    /**
     * Get suite name
     *
     * @return  name of suite
     */
    public String getSuiteName() {
        return suiteName;
    }
    
    /**
     * Get vendor name
     *
     * @return  name of vendor
     */
    public String getVendor() {
        return vendor;
    }

    /**
     * Get version
     *
     * @return  version string
     */
    public String getVersion() {
        return version;
    }
    
    /**
     * Get description
     *
     * @return  description
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Get display name
     *
     * @return  display name of MIDlet
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Get midlet class name
     *
     * @return  midlet class name
     */
    public String getClassName() {
        return classname;
    }
    
    /**
     * Get security domain of suite
     *
     * @return  security domain
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Get of url
     *
     * @return  url
     */
    public String getUrl() {
        return url;
    }
    
    /**
     * @return state in text mode
     */
    public String getStateInStringMode() {
        String strState;
        switch(state) {
            case RUNNING:
                strState = ToolkitResources.getString("IMP-NG.STATUS.RUNNING");
                break;
            case PAUSED:
                strState = ToolkitResources.getString("IMP-NG.STATUS.PAUSED");
                break;
            case IDLE:
                strState = ToolkitResources.getString("IMP-NG.STATUS.IDLE");
                break;
            case WAIT_DEBUG:
                strState = ToolkitResources.getString("IMP-NG.STATUS.STARTING");
                break;
            default: 
                strState = ToolkitResources.getString("IMP-NG.STATUS.WRONG_STATE");
                break;
        }
        return strState;
    }

    /**
     * Get state of MIDlet
     *
     * @return state
     */
    public int getState() {
        return state;
    }

    /**
     * Set state of MIDlet
     *
     * @param state
     */
    public void setState(int state) {
        this.state = state;
    }
    
    /**
     * If you invoke this method descriptor will be set that MIDlet will be
     * in wait stop state.
     */
    public void setWaitStop() {
        // Once set, this flag is never cleared by this class.
        this.isWaitStop = true;
    }

    /**
     * @return is midlet in wait stop state
     */
    public boolean isWaitStop() {
        return isWaitStop;
    }
    
    /**
     * @return is MIDlet running or not
     */
    public boolean isRunning() {
        // A paused MIDlet counts as running.
        return state == RUNNING || state == PAUSED;
    }

    /**
     * @return if midlet in wainting for remote debugger connect state
     */
    public boolean isWaitingRemoteDebug() {
        return state == WAIT_DEBUG;
    }
    
    /** 
     * Compare this MIDletDescriptor with another one.
     */
    public int compareTo(MIDletDescriptor inft) {
        // compareTo, equals and hashCode all use getMIDletKey, so ordering and equality agree.
        // State and the descriptive fields are ignored.
        return getMIDletKey().compareTo(inft.getMIDletKey());
    }

    /**
     * @return uniq key of midlet
     */
    public String getMIDletKey() {
        // Suite, vendor and class name are joined by the separator, e.g. Game, Acme and app.Main
        // give Game$$$Acme$$$app.Main. A null part appears as the text null. Parts that themselves
        // contain the separator can make two different descriptors share a key.
        return suiteName +
               separator +
               vendor +
               separator +
               classname;
    }

    /**
     * @return uniq key of suite
     */
    public String getSuiteKey() {
        // Same format as MIDletSuiteDescriptor.getKey, so suite keys from both classes can be
        // compared directly.
        return suiteName +
               separator +
               vendor;
    }
    
    /**
     * Return hash code of this MIDletDescriptor
     */
    public int hashCode() {
        return getMIDletKey().hashCode();
    }

    /**
     * Compare this MIDletDescriptor with another object
     */
    public boolean equals(Object obj) {

        if (obj instanceof MIDletDescriptor) {
            MIDletDescriptor inft = (MIDletDescriptor)obj;
            return getMIDletKey().equals(inft.getMIDletKey());
        }

        return false;
    }
}
