package com.sun.jme.toolkit.ueiproxy;

/**
 * One entry of the installed application list: "ID" or "ID: name" (for example "3: Hello").
 */
public class MIDletSuiteInfoParser {
    private final int suiteId;

    public MIDletSuiteInfoParser(String info) {
        int colon = info.indexOf(':');
        String id = (colon < 0 ? info : info.substring(0, colon)).trim();
        int value;
        try {
            value = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            value = -1;
        }
        suiteId = value;
    }

    /**
     * @return the suite's id, -1 when the entry holds none
     */
    public int getSuiteId() {
        return suiteId;
    }
}
