/*
 * Adds "-profile <name>" to the VM launcher's arguments when a profile is configured. create
 * throws if no launcher was set, and it checks this before the profile. It does nothing for a null
 * or empty profile.
 */
package com.sun.jme.emulator.cldc;

import com.sun.jme.toolkit.vm.Launcher;

import org.apache.log4j.Logger;

public class CldcProfileConfigurator {
    private static final Logger LOGGER = Logger.getLogger(CldcProfileConfigurator.class);

    public static final String PROFILE_ARGUMENT = "-profile";

    private Launcher vm;
    private String profile;

    public void setVm(Launcher vm) {
        this.vm = vm;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void create() throws Exception {
        if (vm == null) {
            LOGGER.warn("VM not set !");
            throw new Exception("VM not set !");
        }
        if (profile == null || profile.length() == 0) {
            return;
        }

        vm.appendArgument(PROFILE_ARGUMENT);
        vm.appendArgument(profile);
        LOGGER.debug("Setting VM profile to \"" + profile + "\"");
    }
}
