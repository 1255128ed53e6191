/*
 * Holds one task's name, vendor, class name, URL, application id and exit code, decoded from
 * bytes. The private constructor is reached only through deserialize, and getters expose the
 * fields. getKey and getTaskKey join fields with "$$$" into keys, and getExitReason turns an exit
 * code into a localized message.
 */
package com.sun.jme.toolkit.ueiproxy;

import com.sun.kvem.util.ToolkitResources;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Represents task descriptor.
 */
public class TaskDescriptor {

    private String name;

    private String vendor;

    private String className;
    private String url;
    private int appId;
    private int exitCode;

    private TaskDescriptor(String name, String vendor, String className,        
            String url, int appId, int exitCode) {
        this.name = name;
        this.vendor = vendor;
        this.className = className;        
        this.url = url;
        this.appId = appId;
        this.exitCode = exitCode;

    }

    /**
     * Of these exit codes, getExitReason gives the two negative ones their own messages.
     */
    public static final int EXIT_REGULAR = 0;

    public static final int EXIT_FATAL_ERROR = -1;

    public static final int EXIT_TERMINATED = -2;

    /**
     * Reads name, vendor, class name and URL as modified-UTF strings, then a four-byte int app id;
     * the bytes must follow exactly this order. Returns null for null input or for bytes that run
     * out or are malformed.
     */
    public static TaskDescriptor deserialize(byte[] data) {
        if (data == null) {
            return null;
        }

        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream stream = new DataInputStream(byteStream);

        try {
            String name = stream.readUTF();
            String vendor = stream.readUTF();
            String className = stream.readUTF();
            int exitCode = 0;
            
            // the class name may carry the exit code after a "$$$" separator
            if (className.contains("$$$")) {
                // Example: com.x.Main$$$-2 gives class name com.x.Main and exit code -2; a suffix
                // that is not a number is still cut off, and the exit code stays 0.
                int index = className.indexOf("$$$");
                try {
                    exitCode = Integer.parseInt(className.substring(
                            index + "$$$".length()));
                } catch (NumberFormatException ignore) {
                }
                
                className = className.substring(0, index);
            }
            String url = stream.readUTF();
            int appId = stream.readInt();

            stream.close();
            byteStream.close();

            TaskDescriptor taskDescriptor = new TaskDescriptor(name, vendor, className,            
                    url, appId, exitCode);

            return taskDescriptor;
        } catch (IOException ioe) {
           return null;
        }

    }


    /**
     * Each negative code gets its own text naming the task; every other code, 0 included, uses the
     * general text with the code filled in.
     */
    public static String getExitReason(String midletName, int exitCode) {
	String result;
	switch (exitCode) {
	case TaskDescriptor.EXIT_TERMINATED:
	    result = ToolkitResources.format(
                        "IMP-NG.IMLET_TERMINATED_WAS_INTERRUPTED", midletName);
	    break;
	case TaskDescriptor.EXIT_FATAL_ERROR:
	    result = ToolkitResources.format(
                        "IMP-NG.IMLET_TERMINATED_FATAL_ERROR", midletName);
	    break;
	default:
	    result = ToolkitResources.format(
                        "IMP-NG.IMLET_TERMINATED_ERROR",
			new Object[] { midletName,
                        Integer.valueOf(exitCode) });
	    break;
	}
	return result;
    }

    public int getAppID() {
        return appId;
    }

    public int getExitCode() {
        return exitCode;
    }

    /**
     * Descriptors with equal name and vendor share this key, while getTaskKey adds the class name
     * and so tells them apart.
     */
    public String getKey() {
        return name + "$$$" + vendor;
    }

    public String getTaskKey() {
        return name + "$$$" + vendor + "$$$" + className;
    }

    public String getName() {
        return name;
    }

    public String getVendor() {
        return vendor;
    }

    public String getClassName() {
        return className;
    }

    public String getUrl() {
        return url;
    }

}
