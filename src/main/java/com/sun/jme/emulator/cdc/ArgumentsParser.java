/*
 * Turns the emulator's command-line arguments into a JVM argument list and hands it to a Launcher.
 * processArguments walks the array once, collecting boot class path options, heap options, output
 * and debugger port numbers and an application display name, and copies the remaining options into
 * a list. It then puts the class path and boot class path options at the front of that list and
 * passes the result to the launcher. The launcher, default heap size and minimized-option
 * processor are set through setters before processArguments runs. The getters report what the run
 * found, and every path value is checked for existence and made absolute.
 */
package com.sun.jme.emulator.cdc;

import com.sun.jme.emulator.generic.AbstractArgumentParser;
import com.sun.jme.emulator.generic.XminimizedArgumentProcessor;
import com.sun.jme.toolkit.util.propstrparser.PropStringParser;
import com.sun.jme.toolkit.vm.Launcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

public class ArgumentsParser extends AbstractArgumentParser {

    private static final Logger  LOGGER =
                    Logger.getLogger(ArgumentsParser.class);

    /**
     * When this is null, isMinimized reports false and no argument is offered to this processor.
     */
    private XminimizedArgumentProcessor
                                 xminimizedArgumentProcessor;
    /**
     * Set from the stdoutPort key of an -Xopt: option; -1 means it was not given.
     */
    private int                  stdoutPortNumber            = -1;
    private int                  stderrPortNumber            = -1;
    /**
     * Set from the address key of an -agentlib:jdwp= option; -1 means it was not given.
     */
    private int                  jdwpPortNumber              = -1;
    /**
     * Display name built during processArguments: the jar's Main-Class for -jar, the joined -name
     * values for an xlet, or otherwise the first application argument.
     */
    private StringBuffer         appName                     = new StringBuffer();

    /**
     * Must be set before processArguments, which calls it unconditionally at the end.
     */
    private Launcher             kvm;
    /**
     * Used only when neither -Xms nor -Xmx appears; a value of 8M would produce -Xms8M.
     */
    private String               defaultHeapSize;

    /**
     * @param xminimizedArgumentProcessor
     *            The xminimizedArgumentProcessor to use.
     */
    public void setXminimizedArgumentProcessor(
                    final XminimizedArgumentProcessor
                            xminimizedArgumentProcessor) {

        this.xminimizedArgumentProcessor = xminimizedArgumentProcessor;
    }

    /**
     * @param defaultHeapSize
     *            default heap size
     */
    public void setDefaultHeapSize(final String defaultHeapSize) {
        this.defaultHeapSize = defaultHeapSize;
    }

    /**
     * Set the kvm instance
     * 
     * @param kvm
     *            kvm instance
     */
    public void setKvm(final Launcher kvm) {
        this.kvm = kvm;
    }

    /**
     * @return Returns the stdoutPortNumber.
     */
    public int getStdoutPortNumber() {
        return stdoutPortNumber;
    }

    /**
     * @return Returns the stderrPortNumber.
     */
    public int getStderrPortNumber() {
        return stderrPortNumber;
    }

    /**
     * Get the JDWP port
     * 
     * @return JDWP port
     */
    public int getJdwpPortNumber() {
        return jdwpPortNumber;
    }

    public int getDeviceId() {
        // The device-id processor is a field inherited from the base class; 0 stands for no device
        // id when it is absent.
        return xdeviceidArgumentProcessor == null ? 0 : xdeviceidArgumentProcessor.getDeviceId();
    }

    public boolean isMinimized() {
        return xminimizedArgumentProcessor != null && xminimizedArgumentProcessor.isMinimized();
    }

    public StringBuffer getAppName() {
        return appName;
    }

    /**
     * @see com.sun.jme.emulator.generic.AbstractArgumentParser#processArguments(java.lang.String[])
     */
    public void processArguments(final String[] organizedArgs) {
        // Options are appended here in command-line order, and the class path and boot class path
        // options are inserted at index 0 after the loop.
        final List argsList = new ArrayList();
        boolean classpathSpecified = false;
        boolean handledMinHeap = false;
        boolean handledBootClassPath = false;
        boolean handledApi = false;
        boolean isXlet = false;

        // Additional prefix paths specified using xbootclasspath/p:...
        final LinkedList bootClassPathPrefixes = new LinkedList();

        // Additional postfix paths specified using xbootclasspath/a:...
        final LinkedList bootClassPathPostfixes = new LinkedList();

        // The path specified by xbootclasspath:...
        // If we get to the end of the loop and this
        // is still null, then the user didn't specify
        // it...
        String bootClassPath = null;

        // Null entries are skipped. The -jar and application-argument branches consume every
        // remaining element, so the loop ends after either of them.
        for (int workingIdx = 0; workingIdx < organizedArgs.length; workingIdx++) {
            if (organizedArgs[workingIdx] == null) {
                continue;
            }

            LOGGER.debug("Processing argument " + organizedArgs[workingIdx]);

            // The device-id processor sees each argument first. A returned index beyond the
            // current one means it recognized the option, so no other branch handles it.
            if (xdeviceidArgumentProcessor != null) {
                final int lastProcessedArgIdx =
                                xdeviceidArgumentProcessor.process(
                                                organizedArgs,
                                                workingIdx);
                if (lastProcessedArgIdx > workingIdx) {
                    continue;
                }
            }

            // -cp is rewritten as -classpath, and its value is the next element. If there is none,
            // the pre-increment has already moved past the end, so the message takes the option
            // name from workingIdx - 1.
            if (organizedArgs[workingIdx].equals("-classpath")
                            || organizedArgs[workingIdx].equals("-cp")) {
                try {
                    argsList.add("-classpath");
                    argsList.add(
                                    makePathAbsolute(organizedArgs[++workingIdx]));
                    classpathSpecified = true;

                } catch (final IndexOutOfBoundsException e) {
                    throw new IllegalArgumentException(
                                    organizedArgs[workingIdx - 1]
                                                    + " needs a value for class path.\n");
                }
            } else if (organizedArgs[workingIdx]
                            .startsWith("-Xbootclasspath:")) {
                // The first colon ends the option name, so everything after it is the path list; a
                // later -Xbootclasspath: replaces an earlier one.
                final int colon = organizedArgs[workingIdx].indexOf(':');
                bootClassPath =
                                makePathAbsolute(
                                                organizedArgs[workingIdx]
                                                                .substring(colon + 1));

                handledBootClassPath = true;
            } else if (organizedArgs[workingIdx]
                            .startsWith("-Xbootclasspath/p:")) {
                // Prefix paths are kept in command-line order; the list is reversed later so that
                // inserting at the front preserves that order.
                final int colon = organizedArgs[workingIdx].indexOf(':');
                bootClassPathPrefixes
                                .add(
                                     makePathAbsolute(
                                                     organizedArgs[workingIdx]
                                                                     .substring(colon + 1)));
            } else if (organizedArgs[workingIdx]
                            .startsWith("-Xbootclasspath/a:")) {
                final int colon = organizedArgs[workingIdx].indexOf(':');
                bootClassPathPostfixes
                                .add(
                                     makePathAbsolute(
                                                     organizedArgs[workingIdx]
                                                                     .substring(colon + 1)));
            } else if (organizedArgs[workingIdx].equals("-Xnoagent")) {
                // -Xnoagent is dropped and never reaches the launcher.
                continue;
            } else if (xminimizedArgumentProcessor != null
                            && xminimizedArgumentProcessor.process(
                                            organizedArgs,
                                            workingIdx) > workingIdx) {
                continue;
            } else if (organizedArgs[workingIdx].equals("-Xxlet")) {
                // The xlet runner class is inserted as the main class, and isXlet changes how
                // later application arguments set appName.
                argsList.add("com.sun.xlet.XletRunner");
                isXlet = true;
            } else if (organizedArgs[workingIdx].equals("-jar")) {
                if (workingIdx + 1 >= organizedArgs.length) {
                    throw new IllegalArgumentException(
                                    "Jar name not specified.");
                }

                // Everything from -jar to the end of the array is passed through unchanged.
                while (workingIdx < organizedArgs.length) {
                    argsList.add(organizedArgs[workingIdx]);

                    // first name retrieved from jar. don't expect more
                    if ((appName.length() == 0)
                                    && (organizedArgs[workingIdx + 1] != null)) {
                        // use main class name for display purpose

                        try {
                            final JarFile jarFile =
                                            new JarFile(
                                                            organizedArgs[workingIdx + 1]);
                            try {
                                final Manifest manifest = jarFile.getManifest();
                                final String mainClass =
                                                manifest == null ? null : manifest
                                                                .getMainAttributes()
                                                                .getValue(
                                                                          Attributes.Name.MAIN_CLASS);

                                appName.append(mainClass);
                            } finally {
                                // Closed in finally so the jar file is released even when reading
                                // the manifest fails.
                                jarFile.close();
                            }
                        } catch (final IOException e) {
                            throw new IllegalArgumentException(
                                            "Unable to access jarfile "
                                                            + organizedArgs[workingIdx + 1]);
                        }
                    }

                    workingIdx += 1;
                }
            } else if (organizedArgs[workingIdx].startsWith("-Xms")) {
                // Either heap option counts as an explicit heap setting and suppresses the default
                // -Xms.
                handledMinHeap = true;

                argsList.add(organizedArgs[workingIdx]);
            } else if (organizedArgs[workingIdx].startsWith("-Xmx")) {
                handledMinHeap = true;
                argsList.add(organizedArgs[workingIdx]);
            } else if (organizedArgs[workingIdx].startsWith("-Xopt:")) {
                // The text after -Xopt: is parsed into key/value pairs; missing port keys leave
                // -1, and the option itself is still forwarded.
                final PropStringParser psp =
                                PropStringParser
                                                .createInstance(organizedArgs[workingIdx]
                                                                .substring("-Xopt:"
                                                                                .length()));
                stdoutPortNumber = psp.getIntValue("stdoutPort", -1);
                stderrPortNumber = psp.getIntValue("stderrPort", -1);
                argsList.add(organizedArgs[workingIdx]);
            } else if (organizedArgs[workingIdx]
                            .startsWith("-agentlib:jdwp=")) {
                final PropStringParser psp =
                                PropStringParser
                                                .createInstance(organizedArgs[workingIdx]
                                                                .substring("-agentlib:jdwp=".length()));
                jdwpPortNumber = psp.getIntValue("address", -1);
                argsList.add(organizedArgs[workingIdx]);
            } else if (organizedArgs[workingIdx].equals("-Xdebug")
                            || organizedArgs[workingIdx].startsWith("-Xrun")
                            || organizedArgs[workingIdx].startsWith("-D")) {
                // These options are forwarded unchanged without further interpretation.
                argsList.add(organizedArgs[workingIdx]);
            } else {
                // The first unrecognized argument begins the application part, and it and
                // everything after it are forwarded as is.
                while (workingIdx < organizedArgs.length) {

                    if (isXlet) {
                        // In xlet mode each -name value is added with a separator, so -name A
                        // -name B yields "A, B"; a trailing -name with no value is rejected.
                        if ("-name".equals(organizedArgs[workingIdx])) {
                            if (appName.length() > 0) {
                                appName.append(", ");
                            }
                            if (workingIdx + 1 >= organizedArgs.length) {
                                throw new IllegalArgumentException(
                                                "name not specified");
                            } else {
                                appName.append(organizedArgs[workingIdx + 1]);
                            }
                        }
                    } else {
                        // Without xlet, only the first application argument, normally the main
                        // class name, becomes the display name.
                        if (appName.length() == 0) {
                            appName.append(organizedArgs[workingIdx]);
                        }
                    }
                    argsList.add(organizedArgs[workingIdx]);

                    workingIdx += 1;
                }
            }
        }

        if (handledApi && handledBootClassPath) {
            throw new IllegalArgumentException(
                            "Only one of Xapi and Xbootclasspath may be specified");
        }

        // With no class path given, the current directory is used, made absolute before it is
        // inserted at the front.
        if (!classpathSpecified) {
            argsList.add(0, "-classpath");
            argsList.add(1, makePathAbsolute("."));
        }

        // Create the -Xbootclasspath command.
        if (bootClassPath != null) {
            argsList.add(0, "-Xbootclasspath:" + bootClassPath);
        }

        // Handle -Xbootclasspath/p.
        Collections.reverse(bootClassPathPrefixes);
        final Iterator iter = bootClassPathPrefixes.iterator();
        while (iter.hasNext()) {
            final String path = (String) iter.next();
            argsList.add(0, "-Xbootclasspath/p:" + path);
        }

        // Handle -Xbootclasspath/a.
        Collections.reverse(bootClassPathPostfixes);
        // The same reversal is used for the append paths. Because they are inserted last, the
        // final order is the /a: options, then /p:, then -Xbootclasspath:, then -classpath and the
        // forwarded options.
        final Iterator iter2 = bootClassPathPostfixes.iterator();
        while (iter2.hasNext()) {
            final String path = (String) iter2.next();
            argsList.add(0, "-Xbootclasspath/a:" + path);
        }

        // if no heap size specified on command line,
        // use the default heap size
        if (!handledMinHeap && (defaultHeapSize != null)) {
            kvm.prependArgument("-Xms" + defaultHeapSize);
        }

        // The graphics-environment system property is given to the launcher after the collected
        // list, through prependArgument.
        kvm.appendArguments(argsList);
        kvm.prependArgument("-Dcom.sun.me.gci.windowsystem.graphicsenv.classname=com.sun.me.windowsystem.lime.LimeGraphicsEnvironment");
    }

    /**
     * Turns both failure modes into a bare IllegalArgumentException after printing a message to
     * standard error: an empty path string gets a fixed text, and a missing file gets the
     * exception's own message.
     */
    private static String makePathAbsolute(final String pathSource) {
        try {
            return makePathAbsolute2(pathSource);
        } catch (final IllegalArgumentException e) {
            System.err.println("-Xbootclasspath value is missing.\n");
            throw new IllegalArgumentException();
        } catch (final FileNotFoundException e) {
            System.err.println(e.getMessage());
            throw new IllegalArgumentException();
        }
    }

    /**
     * Make sure all pathnames in the path string are absolute instead of
     * relative.
     */
    private static String makePathAbsolute2(final String pathSource)
                    throws FileNotFoundException {

        // An empty path string is rejected before splitting; the caller reports this case.
        if (pathSource.length() == 0) {
            throw new IllegalArgumentException();
        }

        // Splits on the platform separator, so on Unix lib/a.jar:/opt/b.jar with working directory
        // /home/u becomes /home/u/lib/a.jar:/opt/b.jar, provided both entries exist.
        final String[] paths = pathSource.split(File.pathSeparator);
        final StringBuffer sb = new StringBuffer();
        for (final String path : paths) {
            if (sb.length() > 0) {
                sb.append(File.pathSeparator);
            }

            final File testFile = new File(path);
            // Every entry must exist at parse time; the first missing one aborts the whole path.
            if (!testFile.exists()) {
                throw new FileNotFoundException(
                                "Unable to access file " + path + "\n");
            }

            if (testFile.isAbsolute()) {
                sb.append(path);
            } else {
                sb.append(testFile.getAbsolutePath());
            }
        }

        return sb.toString();
    }

}
