package com.sun.jme.toolkit.ueiproxy;

import com.sun.jme.toolkit.device.appmanager.AppManagerException;
import com.sun.jme.toolkit.device.appmanager.api.AppManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Descriptor of a server-side MIDlet suite
 */
public class MIDletSuiteDescriptor implements Comparable<MIDletSuiteDescriptor> {

    private String  suiteName;
    private String[]  classnames;
    private String[]  displayNames;
    private String  vendor;
    private String  version;
    private String  description;
    private int size;
    private String url;
    private String domain;
    private int runFlags;
    
    /**
     * Constructs {@code MIDletSuiteDescriptor} from first two parameters
     * @param suiteName the name of the suite.
     * @param vendor the name of the vendor.
     */
    public MIDletSuiteDescriptor(String suiteName, String vendor) {
        // A descriptor built this way has no class or display names, so getMidletsCount() returns
        // 0 and getClassName cannot be used.
        this.suiteName = suiteName;
        this.vendor = vendor;
    }

    /**
     * Constructs {@code MIDletSuiteDescriptor} with full description of
     * the MIDlet suite.
     * @param suiteName the name of the suite.
     * @param classes the class names of suite's MIDlets.
     * @param names the names of suite's MIDlets.
     * @param vendor the name of the vendor.
     * @param version the version of the suite.
     * @param description the description of the suite.
     * @param size the size of the suite.
     * @param url The URL from which this suites originates.
     * @param runFlags the run flags.
     * @param domain security domain.
     */
    public MIDletSuiteDescriptor(String suiteName, String[] classes, String[] names,
                                 String vendor, String version, String description,
                                 int size, String url, int runFlags, String domain) {
        this.suiteName = suiteName;
        // Arrays are stored as passed, not copied. classes[i] and names[i] describe the same
        // MIDlet.
        this.classnames = classes;
        this.displayNames = names;
        this.vendor = vendor;
        this.version = version;
        this.description = description;
        this.size = size;
        this.url = url;
        this.runFlags = runFlags;
        this.domain = domain;
    }

    /**
     * Get the MIDlet suite name.
     * @return the name of the this MIDlet suite.
     */
    public String getName() {
        return suiteName;
    }

    /**
     * Get the URL from which MIDlets suite originates.
     * @return the URL from which MIDlets suite originates
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set the URL from which MIDlets suite originates.
     * @param url the URL from which MIDlet suite originates.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Get the MIDlet suite security domain.
     * @return the MIDlet suite security domain.
     */
    public String getDomain() {
        return domain;
    }


    /**
     * Return the number of MIDlets in suite.
     * @return the number of MIDlets in the MIDlet suite.
     */
    public int getMidletsCount() {
        return (classnames == null) ? 0 : classnames.length;
    }

    /**
     * Get the vendor of MIDlets contained in this suite.
     * @return the vendor of MIDlets contained in this suite.
     */
    public String getVendor() {
        return vendor;
    }

    /**
     * Get the version of MIDlets contained in this suite.
     * @return the version of this suite.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Get the description of this suite.
     * @return the description of this suite.
     */    
    public String getDescription() {
        return description;
    }

    /**
     * Get the size of MIDlets contained in this suite.
     * @return the size of this suite.
     */
    public int getSize() {
        return size;
    }

    /**
     * Get the human readable MIDlets names contained in this suite.
     * @return the human readable MIDlets names contained in this suite.
     */
    public String[] getDisplayNames() {
        return displayNames;
    }

    /**
     * Get the MIDlets class names contained in this suite.
     * @return the MIDlets class names contained in this suite.
     */
    public String[] getClassNames() {
        return classnames;
    }

    /**
     * Returns the class name at the index of the first class or display name equal to name, or
     * null if none matches. It needs display names, so only descriptors from the full constructor
     * support it.
     */
    public String getClassName(String name){
        for (int i = 0; i < displayNames.length; i++){
            if (classnames[i].equals(name) || displayNames[i].equals(name)){
                return classnames[i];
            }
        }
        return null;
    }
    
    /**
     * Return run flags. Run flags is an bit mask.
     * @return run flags
     */
    public int getRunFlags() {
        return runFlags;
    }
    
    public static ArrayList<MIDletSuiteDescriptor> getSuitesDescriptors(AppManager manager) throws AppManagerException {

        ByteArrayInputStream bIn = null;
        DataInputStream dIn = null;
        // Layout: an int suite count, followed by that many suite records in the form read by
        // deserializeMIDletDescriptor(DataInputStream).
        byte[] data = manager.getMIDletSuitesDescrs();

        try {
            // Null or empty data means no suites and gives an empty list. Unreadable data gives
            // null instead, so callers can tell the two cases apart.
            if (data != null && data.length != 0) {
                bIn = new ByteArrayInputStream(data);
                dIn = new DataInputStream(bIn);

                int len = dIn.readInt();
                if (len == 0) {
                    return new ArrayList();
                }
                // A negative count throws an IOException, which the catch below turns into a null
                // result.
                if (len < 0) {
                    throw new IOException("Invalid number of MIDlet suites: "
                                          + len);
                }

                ArrayList<MIDletSuiteDescriptor> out = new ArrayList<MIDletSuiteDescriptor>();
                for (int i = 0; i < len; i++) {
                    out.add(deserializeMIDletDescriptor(dIn));
                }
                return out;
            } else
                return new ArrayList();
                
        } catch (IOException e) {
            // Truncated or malformed data ends here, and any suites already read are discarded.
            return null;
        } finally {
            try {
                if (dIn != null) {
                    dIn.close();
                }
                
                if (bIn != null) {
                    bIn.close();
                }
                
            } catch (IOException ignore) {}
        }
    }
    
    public static MIDletSuiteDescriptor deserializeMIDletDescriptor(byte[] data) {
        ByteArrayInputStream bIn = null;
        DataInputStream dIn = null;
        MIDletSuiteDescriptor out = null;
        
        try {
            bIn = new ByteArrayInputStream(data);
            dIn = new DataInputStream(bIn);
            out = deserializeMIDletDescriptor(dIn);
            dIn.close();
            bIn.close();
            return out;
                
        } catch (IOException e) {
            // Any read failure, including a truncated record, gives null.
            return null;
        } finally {
            try {
                if (dIn != null) {
                    dIn.close();
                }
                if (bIn != null) {
                    bIn.close();
                }
            } catch (IOException ignore) {}
        }
    }

    /*
     * Deserialize information about the midlet startapp error. The data holds
     * one string whose four separator-delimited parts are returned in the
     * array; null is returned if fewer parts are present.
     */
    public static String[] deserializeStartAppError(byte[] data) {
        ByteArrayInputStream bIn = null;
        DataInputStream dIn = null;
        String tmp = null;
        String[] out = null;

        try {
            bIn = new ByteArrayInputStream(data);
            dIn = new DataInputStream(bIn);
            tmp = dIn.readUTF();
            dIn.close();
            bIn.close();

        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (dIn != null) {
                    dIn.close();
                }
                if (bIn != null) {
                    bIn.close();
                }
            } catch (IOException ignore) {}
        }
        
        if (tmp == null) {
            return null;
        }

        // Example: a$$$b$$$c$$$d gives a, b, c and d. Further separators stay in the last part, so
        // a$$$b$$$c$$$d$$$e gives d$$$e as the fourth element.
        out = new String[4];

        // Parse data
        int idx = tmp.indexOf(MIDletDescriptor.separator);
        if (idx < 0) {
            return null;
        }
        out[0] = tmp.substring(0, idx);
        tmp = tmp.substring(idx + MIDletDescriptor.separator.length());

        idx = tmp.indexOf(MIDletDescriptor.separator);
        if (idx < 0) {
            return null;
        }
        out[1] = tmp.substring(0, idx);
        tmp = tmp.substring(idx + MIDletDescriptor.separator.length());

        idx = tmp.indexOf(MIDletDescriptor.separator);
        if (idx < 0) {
            return null;
        }
        out[2] = tmp.substring(0, idx);
        out[3] = tmp.substring(idx + MIDletDescriptor.separator.length());

        return out;
    }

    public static MIDletSuiteDescriptor deserializeMIDletDescriptor(DataInputStream dIn) throws IOException
    {

        // The name field may carry hexadecimal run flags after the first separator, e.g. Game$$$1f
        // gives the name Game and run flags 31. Without a separator, run flags stay 0. A non-hex
        // suffix throws NumberFormatException, not IOException.
        String name = dIn.readUTF();
        int runFlags = 0;
        if (name.contains(MIDletDescriptor.separator)){
            int idx = name.indexOf(MIDletDescriptor.separator);
            runFlags = Integer.parseInt(name.substring(idx +
                                           MIDletDescriptor.separator.length()), 16);
            name = name.substring(0, idx);
        }
        String vendor = dIn.readUTF();
        String domain = null;
        // The vendor field may carry the security domain after the first separator, e.g.
        // Acme$$$dom1 gives the vendor Acme and the domain dom1. Without a separator the domain is
        // null.
        if (vendor.contains(MIDletDescriptor.separator)){
            int idx = vendor.indexOf(MIDletDescriptor.separator);
            domain = vendor.substring(idx +
                                      MIDletDescriptor.separator.length());
            vendor = vendor.substring(0, idx);
        }
        // A partial record ends after this flag and yields only name and vendor. The run flags and
        // domain parsed above are not kept.
        boolean isPart = dIn.readBoolean();
        if (isPart) {
            return new  MIDletSuiteDescriptor(name, vendor);
        } else {
            // A full record continues with version, description, an int size and an int MIDlet
            // count. Then come class name and display name pairs in that order, and finally the
            // URL.
            String version = dIn.readUTF();
            String description = dIn.readUTF();
            int size = dIn.readInt();
            int len = dIn.readInt();
            // A negative count is rejected. A large count is read until the stream runs out, which
            // then fails with an IOException.
            if (len < 0) {
                throw new IOException("Invalid number of MIDlets: " + len);
            }
            ArrayList<String> classList = new ArrayList<String>();
            ArrayList<String> nameList = new ArrayList<String>();
            for(int i = 0; i < len; i++)
            {
                classList.add(dIn.readUTF());
                nameList.add(dIn.readUTF());
            }
            String[] classes = classList.toArray(new String[classList.size()]);
            String[] names = nameList.toArray(new String[nameList.size()]);
            String url = dIn.readUTF();
            return new MIDletSuiteDescriptor(name, classes, names, vendor,
                                             version, description, size, url,
                                             runFlags, domain);
        }
    }
    
    /**
     * @return unique key for the suite
     */
    public String getSuiteKey() {
        return getKey(suiteName, vendor);
    }

    /**
     * Same name, separator and vendor format as MIDletDescriptor.getSuiteKey.
     */
    public static String getKey(String name, String venodr) {
        return  name +
                MIDletDescriptor.separator +
                venodr;
    }

    /** 
     * Compare this MIDletSuiteDescriptor with another one.
     */
    public int compareTo(MIDletSuiteDescriptor that) {
        // Ordering, equality and hash code use only name and vendor, so two descriptors of the
        // same suite with different versions are equal.
        return getSuiteKey().compareTo(that.getSuiteKey());
    }

    /**
     * Return hash code of this MIDletSuiteDescriptor
     */
    @Override
    public int hashCode() {
        return getSuiteKey().hashCode();
    }

    /**
     * Compare this MIDletSuiteDescriptor with another object
     */
    @Override
    public boolean equals(Object obj) {

        if (obj instanceof MIDletSuiteDescriptor) {
            MIDletSuiteDescriptor inft = (MIDletSuiteDescriptor)obj;
            return getSuiteKey().equals(inft.getSuiteKey());
        }

        return false;
    }
}
