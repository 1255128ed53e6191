/*
 * Keeps a java.util.Properties table and reads and writes it in its own UTF-8 text format rather
 * than through Properties.load and store. All input (from a file, a stream or Java
 * externalization) goes through readProperties, and all output goes through writeProperties, which
 * writes "name: value" lines sorted by key. Reading merges into the existing table without
 * clearing it, so keys missing from a later source are kept. clone gives the copy its own table,
 * so puts and removes on one do not affect the other.
 */
package com.sun.kvem.environment;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

/**
 * Load, modify and save a properties file.
 *
 */
@Deprecated
public class PropertiesFile implements Externalizable, Cloneable
{
    private static final String DEFAULT_ENCODING = "UTF-8";
    private static final char EOL_CHAR = '\n';
 
    private Properties properties = new Properties();

    /**
     * Create an empty PropertiesFile. Can be filled by calling load
     */
    public PropertiesFile() {
    }
    
    /**
     * Load properties from a file
     *
     * @param f  file containing the properties
     *
     * @exception IOException  properties file cannot be loaded
     */
    public PropertiesFile(File f) throws IOException {
        // The stream is closed even if load throws.
        FileInputStream fis = new FileInputStream(f);
        try {
            load(fis);
        } finally {
            fis.close();
        }
    }

    public String getProperty(String propName) {
        return properties.getProperty(propName);
    }

    public void remove(String propName) {
        properties.remove(propName);
    }
    
    /**
     * Sets a property; a null value removes it.
     */
    public void setProperty(String prop, String newval) {
        if (newval == null) {
            properties.remove(prop);
        } else {
            properties.put(prop, newval);
        }
    }

    /**
     * Merges into the current table: keys in pl overwrite matching ones, and all other existing
     * keys stay.
     */
    public void setPropertiesList(Properties pl) {
        Iterator i = pl.keySet().iterator();
        
        while (i.hasNext()) {
            Object k = i.next();
            Object v = pl.get(k);

            properties.put(k, v);
        }
    }

    /**
     * @return Properties -- a copy of the properties
     */
    public Properties getPropertiesList() {
        // Builds a new table, so changes to the result do not affect this object; getProperties
        // instead returns the live table.
        Properties props = new Properties();
        Iterator i = properties.keySet().iterator();
        
        while (i.hasNext()) {
            Object k = i.next();
            Object v = properties.get(k);
        
            props.put(k, v);
        }
        
        return props;
    }
    
    /**
     * @return Properties -- properties itself
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * @return Enumeration -- list of property names
     */
    public Enumeration getKeys() {
        return properties.keys();
    }

    /**
     * For externalizable
     */
    public void readExternal(ObjectInput in) throws IOException {
        // Adapts the ObjectInput to an InputStream for readProperties
        InputStream is = new InputStream() {
                // The adapter inherits InputStream's close, which does nothing, so closing the
                // reader in readProperties leaves the ObjectInput open.
                public int read() throws IOException {
                    return in.read();
                }
                public int read(byte b[], int off, int len) throws IOException {
                    return in.read(b, off, len);
                }
            };

        readProperties(properties, is);
    }

    private static void readProperties(Properties properties,
                                       InputStream is)
        throws IOException
    {
        InputStreamReader isr;
        BufferedReader br = null;
        // lastString holds text from a continued line until the next line is joined to it.
        String str, lastString = "";
        String curLine = "";
        isr = new InputStreamReader(is, DEFAULT_ENCODING);
        br = new BufferedReader(isr);
        try {
            // curLine starts as "", which the blank-line check skips, so the first pass only reads
            // the first line.
            while(curLine != null) {
                boolean peeked = false;
                str = curLine.trim();
                // Joins the pending text with one space; for example, "a = one \" followed by
                // "two" becomes "a = one two".
                if(lastString.length() > 0) {
                    str = (lastString + " " + str);
                    lastString = "";
                }
                if(str.length() == 0 || str.startsWith("#")) {
                    curLine = br.readLine();
                    continue;
                }
                if(str.endsWith("\\")) {
                    lastString = str.substring(0, str.length() - 1).trim();
                } else {
                    // A line of 69 or more characters followed by a line starting with a space is
                    // treated as wrapped. For example, a 70-character line followed by " more" is
                    // stored as that line plus " more". When the next line is not a continuation,
                    // peeked stops the loop from reading past it, so it is parsed on the next
                    // pass.
                    if(str.length() >= 69) {
                        // Peeks at the next line. It is then handled through the normal
                        // path, so it gets trimmed and joined.
                        String nextLine = br.readLine();
                        peeked = true;
                        curLine = nextLine;
                        if(nextLine != null && nextLine.startsWith(" ")) {
                            lastString = str.trim();
                            continue;
                        }
                    }
                    int sepIdx = str.indexOf(':');
                    int equalsIdx = str.indexOf('=');
                    if(sepIdx != -1 && equalsIdx != -1)
                        sepIdx = Math.min(sepIdx, equalsIdx);
                    else
                        sepIdx = Math.max(sepIdx, equalsIdx);
                    // A line with neither separator is reported on stderr and skipped.
                    if(sepIdx == -1) {
                        System.err.println("Error reading property: " + str);
                    } else {
                        String name = str.substring(0, sepIdx).trim();
                        String value = str.substring(sepIdx + 1).trim();
                        properties.put(name, value);
                    }
                }
                if(!peeked)
                    curLine = br.readLine();
            }
        } catch(Exception e) {
        } finally {
            // Closing the reader also closes the caller's stream, so load consumes and closes it.
            try {
                br.close();
            } catch(IOException e) { }
        }
    }
    
    /**
     * For externalizable
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes to a byte array first because writeProperties closes its writer, which would
        // otherwise close the ObjectOutput.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        writeProperties(baos);
        out.write(baos.toByteArray());
    }

    private void writeProperties(OutputStream os) throws IOException
    {
        Properties properties = this.properties;
        OutputStreamWriter out1 = new OutputStreamWriter(os, DEFAULT_ENCODING);
        PrintWriter out = new PrintWriter(out1);
        try {
            Object keys[] = properties.keySet().toArray();
            // Sorting gives a stable key order; every key must be a String, or the sort or the
            // cast below throws.
            Arrays.sort(keys);
            for(int i = 0; i < keys.length; i++) {
                String name = (String)keys[i];
                String value = properties.getProperty(name);
                // getProperty returns null for a non-String value, which is then written as
                // "null". The ": " form parses back through readProperties, because trimming
                // removes the space.
                out.print(name + ": " + value + EOL_CHAR);
            }
        
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Writes properties to an output stream
     *
     * @param os  output stream to write properties to
     */
    public void save(OutputStream os) throws IOException {
        // writeProperties closes its writer, so os is closed after saving.
        writeProperties(os);
    }

    /**
     * Save properties to a file
     *
     * @param f  file to write properties to
     *
     * @exception IOException  cannot save properties file
     */
    public void saveAs(File f) throws IOException {
        f.delete();
        FileOutputStream fos = new FileOutputStream(f);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        
        try {
            writeProperties(bos);
            // Closing inside the try lets a failure to flush the buffered bytes reach the caller;
            // the repeated close in finally ignores errors.
            bos.close();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Read raw properties from a stream
     *
     * @param is  input stream to read properties from
     *
     * @exception IOException  cannot load properties
     */
    public void load(InputStream is) throws IOException {
        // Merges into the current properties rather than replacing them.
        readProperties(properties, is);
    }

    public Object clone() {
        PropertiesFile p;
        
        try {
            p = (PropertiesFile) super.clone();
            // Without copying the table, the clone and the original would share one Properties
            // object.
            p.properties = (Properties)properties.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new Error(e.toString());
        }
        
        return p;
    }


    
}
