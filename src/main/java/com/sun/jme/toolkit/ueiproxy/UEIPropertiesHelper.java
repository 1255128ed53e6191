/*
 * Static helpers for UEI properties: key names, a prefix check of a command against supported API
 * names, and comma-joining of lists and arrays; the private constructor keeps the class from being
 * instantiated.
 */
package com.sun.jme.toolkit.ueiproxy;

import java.util.Iterator;
import java.util.List;

/**
 * Class for properties conversion/validation
 *
 */
final class UEIPropertiesHelper {
    //constant keys
    public static final String DESCRIPTOR_KEY = "descriptor";
    public static final String SCREEN_WIDTH_KEY = "screen.width";
    public static final String SCREEN_HEIGHT_KEY = "screen.height";
    public static final String SECONDARY_SCREEN_WIDTH_KEY = "secondaryScreen.width";
    public static final String SECONDARY_SCREEN_HEIGHT_KEY = "secondaryScreen.height";
    public static final String BIT_DEPTH_KEY = "screen.bitDepth";
    public static final String IS_TOUCH_KEY = "screen.isTouch";
    public static final String IS_COLOR_KEY = "screen.isColor";
    public static final String SECURITY_DOMAINS_KEY = "security.domains";
    public static final String ARGUMENTS_KEY = "uei.arguments";
    public static final String APIS_KEY = "apis";
    public static final String SUPPORTED_APIS_KEY = "apis.supported";
    public static final String PROFILE_KEY = "version.profile";
    public static final String CONFIGURATION_KEY = "version.configuration";
    public static final String BOOT_CLASS_PATH_KEY = "bootclasspath";

    private UEIPropertiesHelper() {        
    }

    /**
     * Drops the command's first character, then tests whether the rest starts with any entry. Null
     * means everything is supported, and an empty array means nothing is. Example: "/foo.bar" with
     * {"foo"} is true. The command must be at least one character long.
     */
    static boolean isCommandSupported(String command, String[] supportedAPIs) {
        if (supportedAPIs != null) {
            command = command.substring(1); //cut off '/'
            boolean result = false;
            for (int i = 0; i < supportedAPIs.length; i++) {
                if (command.startsWith(supportedAPIs[i])) {
                    result = true;
                    break;
                }
            }
            return result;
        }
        return true;
    }


    /**
     * Joins entries with commas, adding no spaces and no trailing comma; [a, b] gives "a,b" and an
     * empty list gives "".
     */
    static String list2String(List<String> list) {
        StringBuilder result = new StringBuilder();
        Iterator<String> i = list.iterator();
        while (i.hasNext()) {
            result.append(i.next());
            if (i.hasNext()) {
                  result.append(",");
            }
        }
        return result.toString();
    }

    /**
     * Gives the same output as list2String, writing no comma after the last index.
     */
    static String array2String(String[] array) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            result.append(array[i]);
            if (i < array.length -1) {
                result.append(",");
            }

        }
        return result.toString();
    }

}
