package com.sun.jme.toolkit.ueiproxy;

import com.sun.jme.toolkit.device.cdcappmanager.api.CdcAppManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class XletHandler implements CommandHandler {

  /** Command */
  private static final String COMMAND = "-Xxlet";

  /** Class path argument */
  private static final String CLASSPATH_ARG = "classpath";

  /** Class argument */
  private static final String CLASS_ARG = "class";

  /** Xlet argument */
  private static final String ARG_ARG = "arg";

  /** Logger to use */
  private static final Logger logger = Logger.getLogger(XletHandler.class);

  /** Device controller manager */
  private DeviceControllerManager deviceControllerManager;

  /** Cdc app manager helper */
  private CdcAppManagerHelper cdcAppManagerHelper;

  /** Command */
  private String command;

  /**
   * @param deviceControllerManager
   *          the deviceControllerManager to set
   */
  public void setDeviceControllerManager(
      DeviceControllerManager deviceControllerManager) {
    this.deviceControllerManager = deviceControllerManager;
  }

  /**
   * @param cdcAppManagerHelper
   *          the cdcAppManagerHelper to set
   */
  public void setCdcAppManagerHelper(CdcAppManagerHelper cdcAppManagerHelper) {
    this.cdcAppManagerHelper = cdcAppManagerHelper;
  }

  /**
   * Method is intended to perform processing of appropriate command.
   * 
   * @param targetName
   *          Target device name.
   * @param miscArgsHostAFingerprintHex
   *          Miscellaneous arguments (unused).
   * @param expMsg
   *          Unused.
   * @param runOptions
   *          Run options (unused).
   * 
   * @throws UeiProxyException
   *           If any error.
   */
  @Override
  public void processCommand(String targetName,
      String[] miscArgsHostAFingerprintHex, String expMsg,
      RunOptions runOptions) throws UeiProxyException {

    // Null when addSupportedCommand has not accepted a command.
    if (command == null) {
      logger.error("No UEI command given.");
      throw new IllegalArgumentException("No UEI command given.");
    }

    // Skip the command prefix and its separator
    command = command.substring(COMMAND.length() + 1);
    logger.debug("Processing arguments: " + command);

    // Values cannot contain commas, since every comma starts a new argument. Unknown arguments are
    // ignored, a repeated classpath or class keeps the last value, and repeated args keep their
    // order.
    String[] args = command.split(",");
    String classPath = null;
    String clazz = null;
    List<String> jcrArgs = null;

    for (String arg : args) {
      logger.debug("Processing argument: " + arg);

      // Checked before CLASS_ARG because "classpath" also starts with "class". Swapped,
      // "classpath=a.jar" would set clazz to "path=a.jar".
      if (arg.startsWith(CLASSPATH_ARG)) {
        // The + 1 skips the character after the name, expected to be '='. A bare "classpath"
        // throws StringIndexOutOfBoundsException.
        classPath = arg.substring(CLASSPATH_ARG.length() + 1);
      } else if (arg.startsWith(CLASS_ARG)) {
        clazz = arg.substring(CLASS_ARG.length() + 1);
      } else if (arg.startsWith(ARG_ARG)) {
        if (jcrArgs == null) {
          jcrArgs = new ArrayList<String>();
        }
        jcrArgs.add(arg.substring(ARG_ARG.length() + 1));
      }
    }

    if (classPath == null) {
      throw new IllegalArgumentException(String.format(
          "\"%s\" argument is missing.\n", CLASSPATH_ARG));
    }

    if (clazz == null) {
      throw new IllegalArgumentException(String.format(
          "\"%s\" argument is missing.\n", CLASS_ARG));
    }

    // For "classpath=a.jar,class=p.X,arg=1" this builds [-name, p.X, -path, a.jar, -args, 1].
    // "-args" is only added when at least one arg was given.
    List<String> appArgs = new ArrayList<String>();
    appArgs.add("-name");
    appArgs.add(clazz);
    appArgs.add("-path");
    appArgs.add(classPath);
    if (jcrArgs != null) {
      appArgs.add("-args");
      appArgs.addAll(jcrArgs);
    }

    DeviceController controller = deviceControllerManager
        .getOrCreateDeviceController(targetName, new String[0]);

    CdcAppManager appMgr = (CdcAppManager) controller.getObjectFromDevice(
        CdcAppManager.class, "CdcAppManager");

    // XletRunner is the launched class, and the Xlet name and path reach it only through appArgs.
    cdcAppManagerHelper.startCdcApplication(controller, appMgr,
        "com.sun.xlet.XletRunner", appArgs.toArray(new String[appArgs.size()]),
        new String[0]);
  }

  /**
   * Method to get the command specified by the handler.
   * 
   * @return Commands specified by the handler
   */
  public String getCommand() {
    logger.trace("getCommand() -->");
    logger.trace("<-- getCommand() = " + COMMAND);
    return COMMAND;
  }

  /**
   * Method to get the description of the command.
   * 
   * @return Command description
   */
  public String getCommandDescription() {
    logger.trace("getCommandDescription() -->");

    StringBuffer description = new StringBuffer();

    description
        .append("  -Xxlet:classpath=<class path>,class=<fully qualified name>[,arg=<argument>]*\n");
    description.append("                    Run Xlet application\n");
    description.append("    Options\n");
    description
        .append("      classpath     The class path containing Xlet\n");
    description
        .append("      class         The fully qualified name of the Xlet to be executed\n");
    description
        .append("      arg           An argument to be passed to the Xlet context\n");

    // Skips building the trace string when tracing is off.
    if (logger.isTraceEnabled()) {
      logger.trace("<-- getCommandDescription() = " + description.toString());
    }

    return description.toString();
  }

  /**
   * Method to check if the command requires a target device name.
   * 
   * @return true or false
   */
  public boolean requiresDeviceName() {
    return true;
  }

  /**
   * Add supported command by the class.
   * 
   * @param command
   *          Command to be added
   * 
   * @return true, if the command given is supported. false, otherwise
   */
  public boolean addSupportedCommand(String command) {
    // Stores the full command for processCommand, which strips the prefix from this field. It must
    // therefore be set again before each processCommand call.
    if (command.startsWith(COMMAND)) {
      this.command = command;
      return true;
    }

    return false;
  }

  /**
   * Method to describe usage examples for a command.
   * 
   * @param currentValue
   *          Current value
   * @param stringBuilder
   *          StringBuilder where descriptions are appended
   * 
   * @return Always 0
   */
  public int describeExamples(int currentValue, StringBuilder stringBuilder) {
    // No examples are appended, and currentValue is ignored.
    return 0;
  }
}
