package com.sun.jme.toolkit.ueiproxy;

import org.apache.log4j.Logger;

/**
 * Handles the commandline option used by CDC profiles (-Xmain) when it is passed to the JVM to indicate
 * the class and main() that should be the entry point. */
public class CdcMainAppHandler implements CommandHandler {

    private static final String COMMAND = "-Xmain";

    /**
     * logging facility
     */
    private static final Logger logger = Logger.getLogger(CdcMainAppHandler.class);

    @Override
    public void processCommand(String cmd, String[] params, String name, RunOptions opts) {
        //don't process-- only check for its existence in addSupportedCommand
    }

    @Override
    public String getCommand() {
        logger.trace("getCommand() -->");
        logger.trace("<-- getCommand() = " + "-Xmain");
        return COMMAND;
    }

    @Override
    public String getCommandDescription() {
        logger.trace("getCommandDescription() -->");
        StringBuffer sb = new StringBuffer();
        sb.append("  -Xmain:<main class name>\n");
        sb.append("                    Run the main method of a Java class, as in Java SE");
        // Skips building the concatenated trace message when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("<-- getCommandDescription() = " + sb.toString());
        }
        return sb.toString();
    }

    @Override
    public boolean requiresDeviceName() {
        return true;
    }

    /**
     * Matching is by prefix, so "-Xmain:<class>" and any other text after "-Xmain" are accepted. A
     * null command line throws NullPointerException.
     */
    @Override
    public boolean addSupportedCommand(String commandLine) {
        // we want to return true only if the driver string starts with -Xmain
        return commandLine.startsWith(COMMAND);
    }

    /**
     * Leaves sb unchanged and returns 0, so no examples are added for this option.
     */
    @Override
    public int describeExamples(int initialExample, StringBuilder sb) {
        return 0;
    }
}
