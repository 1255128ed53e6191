/*
 * Holds localized labels for the registered-device property table, read once from ToolkitResources
 * when the class loads, plus static helpers that turn raw property strings into display text.
 * Boolean text becomes the localized true/false label, and a comma-separated security-domain list
 * becomes localized names joined by array2String. extractApis scans the toolkit's API jar files
 * and builds a sorted list of "name version" strings from their manifests, and list2String can
 * join that list for display. The class keeps no mutable state, so the helpers can be called in
 * any order.
 */
package com.sun.jme.toolkit.tray.registereddevices;

import com.sun.jme.toolkit.util.io.FileUtils;
import com.sun.kvem.util.ToolkitResources;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * A helper class for constructing the Properties Table in the Registered Devices dialog.
 */
@SuppressWarnings({"MagicNumber"})
final class DevicePropertiesHelper {
    /**
     * String Constant
     */
    public static final String NAME = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.NAME");
    /**
     * String Constant
     */
    public static final String DESCRIPTION = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.DESCRIPTION");
    /**
     * String Constant
     */
    public static final String CONFIGURATION = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.CONFIGURATION");
    /**
     * String Constant
     */
    public static final String PROFILE = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.PROFILE");
    /**
     * String Constant
     */
    public static final String SCREEN_WIDTH = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.SCREEN_WIDTH");
    /**
     * String Constant
     */
    public static final String SCREEN_HEIGHT = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.SCREEN_HEIGHT");
    /**
     * String Constant
     */
    public static final String PRIMARY_SCREEN_WIDTH = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.PRIMARY_SCREEN_WIDTH");
    /**
     * String Constant
     */
    public static final String PRIMARY_SCREEN_HEIGHT = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.PRIMARY_SCREEN_HEIGHT");
    /**
     * String Constant
     */
    public static final String SECONDARY_SCREEN_WIDTH = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.SECONDARY_SCREEN_WIDTH");
    /**
     * String Constant
     */
    public static final String SECONDARY_SCREEN_HEIGHT = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.SECONDARY_SCREEN_HEIGHT");
    /**
     * String Constant
     */
    public static final String COLOR_SCREEN = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.COLOR_SCREEN");
    /**
     * String Constant
     */
    public static final String TOUCH_SCREEN = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.TOUCH_SCREEN");
    /**
     * String Constant
     */
    public static final String SCREEN_DEPTH = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.SCREEN_DEPTH");
    /**
     * String Constant
     */
    public static final String BIT_DEPTH = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.BIT_DEPTH");
    /**
     * String Constant
     */
    public static final String SECURITY_DOMAINS = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.SECURITY_DOMAINS");
    /**
     * String Constant
     */
    public static final String SUPPORTED_APIS = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.SUPPORTED_APIS");
    /**
     * String Constant
     */
    public static final String ARGUMENTS = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.ARGUMENTS");
    /**
     * String Constant
     */
    public static final String BOOLEAN_TRUE = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.BOOLEAN_TRUE");
    /**
     * String Constant
     */
    public static final String BOOLEAN_FALSE = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.BOOLEAN_FALSE");
    /**
     * String Constant
     */
    public static final String STATUS = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.STATUS");
    /**
     * String Constant
     */
    public static final String UNAVAILABLE = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.STATUS.UNAVAILABLE");
    /**
     * String Constant
     */
    public static final String AVAILABLE = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.STATUS.AVAILABLE");
    /**
     * String Constant
     */
    public static final String CONNECTED = ToolkitResources.getString("TRAY.REGISTERED_DEVICES.PROPERTIES.STATUS.CONNECTED");


    /**
     * Logger
     */
    private static final Logger LOGGER = Logger.getLogger(DevicePropertiesHelper.class.getName());

    /**
     * Disabled constructor
     */
    private DevicePropertiesHelper() {
    }

    // Only the text "true", in any letter case, yields BOOLEAN_TRUE; null, "yes" or "1" all yield
    // BOOLEAN_FALSE.
    static String parseBoolean(final String property) {
        if (Boolean.parseBoolean(property)) {
            return BOOLEAN_TRUE;
        } else {
            return BOOLEAN_FALSE;
        }
    }

    static String getSecurityDomainsDisplayValue(final String property) {
        // The property must be non-null. String.split drops trailing empty strings, so "a,b,"
        // gives ["a","b"], while " a, b" gives [" a"," b"] and the loop trims each part.
        final String[] domains = property.split(",");
        if (domains == null) {
            return "";
        }
        // Each trimmed name is upper-cased into a key, e.g. " trusted" is looked up as
        // "SECURITY_DOMAIN.TRUSTED". If no such key exists, the MissingResourceException leaves
        // the trimmed name in the array unchanged.
        final ResourceBundle bundle = ToolkitResources.getBundle();
        for (int i = 0; i < domains.length; i++) {
            domains[i] = domains[i].trim();
            try {
                domains[i] = bundle.getString("SECURITY_DOMAIN." + domains[i].toUpperCase());
            } catch (MissingResourceException e) {
                // ignore, show name as is instead
            }
        }
        // Reuses array2String, so the localized names are shown separated by ", ".
        return array2String(domains);
    }

    // Looks ahead with the iterator so the separator goes only between elements: ["A","B","C"]
    // gives "A, B, C", ["A"] gives "A", and an empty list gives "".
    static String list2String(final List<String> list) {
        final StringBuilder builder = new StringBuilder();
        for (Iterator<String> iter = list.iterator(); iter.hasNext();) {
            builder.append(iter.next());
            if (iter.hasNext()) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    // Same joining as list2String but driven by index: ", " is added after every element except
    // the one at length - 1. An empty array gives "".
    static String array2String(final String[] array) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            builder.append(array[i]);
            if (i < (array.length - 1)) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    // A null supportedApis means every jar returned by FileUtils.getAPIFiles is included.
    // Otherwise a jar is used only if its absolute path, with separators turned into '/', is an
    // exact entry of the list, e.g. C:\lib\x.jar must appear as "C:/lib/x.jar".
    static List<String> extractApis(final List<String> supportedApis) {
        final File[] apis = FileUtils.getAPIFiles();
        final List<String> apiNames = new ArrayList<String>();
        for (int i = 0; i < apis.length; i++) {
            if (supportedApis == null || supportedApis.contains(apis[i].getAbsolutePath().replace(File.separatorChar, '/'))) {
                try {
                    // The jar is closed in the finally block even if reading the manifest throws,
                    // so only the Manifest object outlives the open file.
                    final JarFile jarFile = new JarFile(apis[i]);
                    final Manifest manifest;
                    try {
                        manifest = jarFile.getManifest();
                    } finally {
                        jarFile.close();
                    }
                    // A jar without a manifest is skipped silently and adds nothing to the list.
                    if (manifest == null) {
                        continue;
                    }
                    final Attributes attributes = manifest.getMainAttributes();
                    final String name = attributes.getValue("API");
                    final String specVersion = attributes.getValue("API-Specification-Version");
                    // Jars lacking the "API" attribute are skipped. If a version is present it is
                    // appended after a space, so "Foo" with "1.1" gives "Foo 1.1".
                    if (name != null) {
                        if (specVersion == null) {
                            apiNames.add(name);
                        } else {
                            apiNames.add(name + " " + specVersion);
                        }
                    }
                } catch (IOException e) {
                    // An unreadable jar is logged and skipped, and the loop goes on with the
                    // remaining files.
                    LOGGER.warn("IOException", e);
                }
            }
        }
        // Natural String order is case-sensitive, so upper-case names sort before lower-case ones.
        Collections.sort(apiNames);
        return apiNames;
    }

}
