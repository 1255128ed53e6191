package com.sun.jme.toolkit.ui.help;

import java.net.URL;

import javax.help.HelpSet;
import javax.help.HelpSetException;

/**
 * A JavaHelp help set, given by the name of its .hs resource, to merge into the HelpFrame.
 */
public class Helpset {
    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public HelpSet helpSet() throws HelpSetException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = HelpSet.findHelpSet(loader, name);
        if (url == null) {
            throw new HelpSetException("No help set " + name);
        }
        return new HelpSet(loader, url);
    }
}
