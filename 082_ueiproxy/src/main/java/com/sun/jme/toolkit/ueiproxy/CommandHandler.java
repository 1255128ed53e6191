/*
 * Contract for command handlers: each runs a command for a device, and reports its name, its
 * description and whether a device name is required.
 */
package com.sun.jme.toolkit.ueiproxy;

public interface CommandHandler {
      void processCommand(String deviceName, String[] args, String op_Id,
                          DebugMode debugMode)
                         throws UeiProxyException;
      public String getCommand();
      public String getCommandDescription();
      public boolean requiresDeviceName();
      public boolean addSupportedCommand( String command );
} /* public interface CommandHandler  */
