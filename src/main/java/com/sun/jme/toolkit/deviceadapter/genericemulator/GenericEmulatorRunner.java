package com.sun.jme.toolkit.deviceadapter.genericemulator;

import com.sun.jme.toolkit.util.CmdLineSplitter;
import com.sun.jme.toolkit.util.process.AbstractProcessRunner;
import com.sun.jme.toolkit.util.process.ProcessListener;
import com.sun.jme.toolkit.util.propstrparser.PropStringParser;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A "wrapper" for running a standalone executable similar to an emulator.
 * This class runs a given command line as a separate process and logs
 * any output from the process to the "VM" logger.
 *
 */
public final class GenericEmulatorRunner extends AbstractProcessRunner {
	
	private static final Logger logger =
        Logger.getLogger(GenericEmulatorRunner.class);
    private static final Logger vmLogger = Logger.getLogger("VM");

    private String commandLineFileProperties;
    private String commandLineStringProperties;
    private String commandLine;
    private int deviceId;
    private String deviceName;
    private String deviceSkin;
    private String[] connectArgs;
    private File workdir;
    private int stdoutPortNumber;
    private int stderrPortNumber;
    private int jdwpPortNumber;
    /** Device manager registry id passed to the emulator. */
    private int deviceManagerRegistryID;
    
    private String emulatorHeadless = null;

    /**
     * Create a GenericEmulatorRunner instance.
     *
     * @param pl the ProcessListener to be informed if the process stops.
     */
    public GenericEmulatorRunner(ProcessListener pl) {
        super(pl);
    }

    /**
     * Sets the device skin.
     *
     * @param dskin device skin
     */
    public void setDeviceSkin(String dskin) {
        deviceSkin = dskin;
    }

    /**
     * Sets the device ID.
     *
     * @param did device ID
     */
    public void setDeviceId(int did) {
        deviceId = did;
    }

    /**
     * Sets the device manager registry id.
     * 
     * @param deviceManagerRegistryID Registry id.
     */
    public void setDeviceManagerRegistryID(int deviceManagerRegistryID) {
		this.deviceManagerRegistryID = deviceManagerRegistryID;
	}    
    
    /**
     * Sets the device name.
     *
     * @param name device name
     */
    public void setDeviceName(String name) {
        deviceName = name;
    }

    /**
     * Sets the connect arguments.
     *
     * @param args connect arguments
     */
    public void setConnectArgs(String[] args) {
        connectArgs = args;
    }

    /**
     * Sets the STDOUT port number.
     *
     * @param snum STDOUT port number
     */
    public void setStdoutPortNumber(int snum) {
        stdoutPortNumber = snum;
    }

    /**
     * Sets the STDERR port number.
     *
     * @param snum STDERR port number
     */
    public void setStderrPortNumber(int snum) {
        stderrPortNumber = snum;
    }

    /**
     * Sets the JDWP port number.
     *
     * @param jnum JDWP port number
     */
    public void setJdwpPortNumber(int jnum) {
        jdwpPortNumber = jnum;
    }

    /**
     * Sets the file properties command line.
     *
     * @param ctpl the commmand line properties
     */
    public void setCommandLineFileProperties(String ctpl) {
        commandLineFileProperties = ctpl;
    }

    /**
     * Sets the string properties command line.
     *
     * @param ctpl the commmand line properties
     */
    public void setCommandLineStringProperties(String ctpl) {
        commandLineStringProperties = ctpl;
    }

    /**
     * Sets the command line.
     *
     * @param cl the commmand line
     */
    public void setCommandLine(String cl) {
        commandLine = cl;
    }

    /**
     * Sets the work directory.
     *
     * @param wd the work directory
     */
    public void setWorkdir(File wd) {
        workdir = wd;
    }

    /**
     * {@inheritDoc}
     */
    protected Process startProcess() throws IOException {
        // splitCommandLine also records the -Demulator.headless define from the connect arguments,
        // so it must run before the insertion loop below.
        List componentList = splitCommandLine();
        
        // Index 0 is the executable, so the search starts at 1. The extra defines go in front of
        // the first -D token. If the command has no -D token, nothing is inserted.
        int i=1;
        while(i < componentList.size()) {
            String currentItem = (String)componentList.get(i);
            if(currentItem.startsWith("-D")) {
                // Each insert at i shifts the earlier ones right. E.g. ["emu", "-Da=1"] becomes
                // ["emu", "-Ddevice-manager.registry.id=N", "-Djava.net.useSystemProxies=true",
                // "-Da=1"], with the headless define first when present.
                componentList.add(i, "-Djava.net.useSystemProxies=true");
                componentList.add(i, "-Ddevice-manager.registry.id=" + deviceManagerRegistryID);
                // The value is recorded afresh from the connect arguments on each start.
                if(emulatorHeadless != null) {
                    componentList.add(i, emulatorHeadless);
                }
                break;
            }
            i++;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Going to execute following command:");
            for (Iterator it = componentList.iterator(); it.hasNext(); ) {
                logger.debug((String)it.next());
            }
        }

        String[] cmdArray = new String[componentList.size()];
        // A null environment makes the child inherit this process's environment. It runs in the
        // device work directory.
        return Runtime.getRuntime().exec(
                (String[])componentList.toArray(cmdArray), null, workdir);
    }

    /**
     * Splits the command line into its components.
     *
     * @return the list of arguments split from the command line.
     */
    private List splitCommandLine() {
        CmdLineSplitter splitter = new CmdLineSplitter();
        // File properties, then string properties, then the common ones are registered, before the
        // command line is expanded.
        if (commandLineFileProperties != null) {
            addFileProperties(splitter, commandLineFileProperties);
        }
        if (commandLineStringProperties != null) {
            addStringProperties(splitter, commandLineStringProperties);
        }
        addCommonProperties(splitter);
        return splitter.splitCommandLine(commandLine);
    }

    /**
     * Adds the common properties.
     *
     * @param splitter the command line splitter
     */
    private void addCommonProperties(CmdLineSplitter splitter) {
        splitter.setProperty("%DEVICE_ID%", Integer.toString(deviceId));
        splitter.setProperty("%DEVICE%", deviceSkin);
        splitter.setProperty("%DEVICE_NAME%", deviceName);
        // connectArgs must be set, since a null array throws here.
        splitter.setProperty("%CONNECT_ARGS%", createArgsString(connectArgs));
        addFileProperty(splitter, "DEVICE_WORKDIR_PATH", workdir);
        splitter.setProperty("%STDOUT_PORT_NUMBER%",
            Integer.toString(stdoutPortNumber));
        splitter.setProperty("%STDERR_PORT_NUMBER%",
            Integer.toString(stderrPortNumber));
        splitter.setProperty("%JDWP_PORT_NUMBER%",
            Integer.toString(jdwpPortNumber));
    }

    /**
     * Adds the file properties to the command line splitter.
     *
     * @param splitter the command line splitter
     * @param properties the properties to add
     */
    private static void addFileProperties(CmdLineSplitter splitter,
            String properties) {
        PropStringParser ps = PropStringParser.createInstance(properties);
        for (Iterator itr = ps.iterator(); itr.hasNext(); ) {
            Map.Entry mapEntry = (Map.Entry)itr.next();
            addFileProperty(splitter, (String)mapEntry.getKey(),
                    new File((String)mapEntry.getValue()));
        }
    }

    /**
     * Adds the String properties to the command line splitter.
     *
     * @param splitter the command line splitter
     * @param properties the properties to add
     */
    private static void addStringProperties(CmdLineSplitter splitter,
            String properties) {
        PropStringParser ps = PropStringParser.createInstance(properties);
        for (Iterator itr = ps.iterator(); itr.hasNext(); ) {
            Map.Entry mapEntry = (Map.Entry)itr.next();
            // Keys are wrapped in '%' to form placeholders, e.g. key FOO becomes %FOO%.
            splitter.setProperty("%" + (String)mapEntry.getKey() + "%",
                    (String)mapEntry.getValue());
        }
    }

    /**
     * Adds the file property to the command line splitter.
     *
     * @param splitter the command line splitter
     * @param name the name of the property
     * @param file the file relevant to the property
     */
    private static void addFileProperty(CmdLineSplitter splitter, String name,
            File file) {
        // Each file yields three placeholders. E.g. C:\w\d gives %NAME% = C:\w\d, %NAME_FS% =
        // C:/w/d, %NAME_BS% = C:\w\d.
        String absPath = file.getAbsolutePath();
        String absPathFS = absPath.replace(File.separatorChar, '/');
        String absPathBS = absPath.replace(File.separatorChar, '\\');
        splitter.setProperty("%" + name + "%", absPath);
        splitter.setProperty("%" + name + "_FS%", absPathFS);
        splitter.setProperty("%" + name + "_BS%", absPathBS);
    }

    /**
     * Creates the arguments string for the command line splitter.
     *
     * @param args the arguments string
     * @return the arguments string.
     */
    private String createArgsString(String[] args) {
        StringBuilder sb = new StringBuilder();
        emulatorHeadless = null;
        if (args.length > 0) {
            boolean first = true;
            for (int i = 0; i < args.length; i++) {
            	// The emulator headless define is not added to the
            	// arguments' string.
            	if (args[i].startsWith("-Demulator.headless=")) {
            		// Remember the argument for future use.
            		emulatorHeadless = args[i];
            	} else {
                	// Spaces go only between kept arguments, so a skipped headless define leaves
                	// no extra space.
                	if (!first) {
                		sb.append(' ');
                	}
	                CmdLineSplitter.appendQuotedValue(sb, args[i]);
	                first = false;
            	}
            }
        }

        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    protected void handleOutput(String line) {
        // Process output is logged at debug level on the "VM" logger.
        vmLogger.debug(line);
    }
}
