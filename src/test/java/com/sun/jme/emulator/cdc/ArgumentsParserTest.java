/*
 * Drives the CDC ArgumentsParser with a Launcher that records each argument in vm, front
 * insertions included, so each test can compare the whole VM command line. Options the emulator
 * keeps, such as the device, its id and the minimized flag, are read back from the parser. The
 * rest reach the VM with class paths made absolute, after the graphics property that leads each
 * fully checked line.
 */
package com.sun.jme.emulator.cdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.jme.emulator.generic.XdeviceidArgumentProcessor;
import com.sun.jme.emulator.generic.XminimizedArgumentProcessor;
import com.sun.jme.toolkit.vm.Launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CDC emulator's arguments: what it keeps for itself and the command line the VM gets.
 */
public class ArgumentsParserTest {
    /**
     * The system property that the expected VM command lines start with.
     */
    private static final String GRAPHICS =
            "-Dcom.sun.me.gci.windowsystem.graphicsenv.classname=com.sun.me.windowsystem.lime.LimeGraphicsEnvironment";
    private final List<String> vm = new ArrayList<String>();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call gives a new parser, but all of them write into the same vm list.
     */
    private ArgumentsParser parser() {
        ArgumentsParser parser = new ArgumentsParser();
        parser.setKvm(new Launcher() {
            public void prependArgument(String arg) {
                vm.add(0, arg);
            }

            public void appendArguments(Collection<String> args) {
                vm.addAll(args);
            }
        });
        parser.setXdeviceidArgumentProcessor(new XdeviceidArgumentProcessor());
        parser.setXminimizedArgumentProcessor(new XminimizedArgumentProcessor());
        return parser;
    }

    @Test
    public void theDeviceOptionsStayHereAndTheApplicationGoesToTheVm() {
        ArgumentsParser parser = parser();
        String classes = new File("target/test-classes").getAbsolutePath();
        // -Xdevice, -Xdeviceid and -Xminimized stay with the parser and never reach vm; -cp
        // becomes -classpath with an absolute path, and the debug options, the class name and the
        // arguments after it pass in their order.
        parser.processArguments(new String[] {"-Xdevice:CdcDevice", "-Xdeviceid:4", "-Xminimized", "-cp",
            "target/test-classes", "-Xdebug", "-Xrunjdwp:transport=dt_socket,address=5050", "Hello", "-Xdebug", "x"});

        assertEquals(4, parser.getDeviceId());
        assertTrue(parser.isMinimized());
        assertEquals("Hello", parser.getAppName().toString());
        // The graphics property is put in front of all the forwarded arguments.
        assertEquals("[" + GRAPHICS + ", -classpath, " + classes + ", -Xdebug, "
                + "-Xrunjdwp:transport=dt_socket,address=5050, Hello, -Xdebug, x]", vm.toString());
    }

    @Test
    public void withoutAClassPathTheVmGetsTheCurrentFolderAndTheDefaultHeap() {
        ArgumentsParser parser = parser();
        parser.setDefaultHeapSize("4M");
        String here = new File(".").getAbsolutePath();
        // With no class path the expected line adds -Xms from the default heap, so "4M" gives
        // -Xms4M, and -classpath of the current folder; the /a path comes before the /p path, each
        // made absolute.
        parser.processArguments(new String[] {"-Xbootclasspath/p:pom.xml", "-Xbootclasspath/a:README.md", "Hello"});

        assertEquals("[" + GRAPHICS + ", -Xms4M, -Xbootclasspath/a:" + new File("README.md").getAbsolutePath()
                + ", -Xbootclasspath/p:" + new File("pom.xml").getAbsolutePath() + ", -classpath, " + here
                + ", Hello]", vm.toString());
    }

    @Test
    public void aJarGoesToTheVmNamedByItsMainClassAlsoWithoutAManifest() throws Exception {
        // A jar holding only a manifest whose Main-Class is Hello: the application name is taken
        // from it, while -jar, its path and the following argument x reach the VM unchanged.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Hello");
        File app = folder.newFile("app.jar");
        new JarOutputStream(new FileOutputStream(app), manifest).close();
        ArgumentsParser parser = parser();
        parser.processArguments(new String[] {"-jar", app.getPath(), "x"});
        assertEquals("Hello", parser.getAppName().toString());
        assertTrue(vm.toString().endsWith(", -jar, " + app.getPath() + ", x]"));

        // A zip with no manifest at all still reaches the VM as -jar and its path.
        File plain = folder.newFile("plain.jar");
        new ZipOutputStream(new FileOutputStream(plain)).close();
        // vm is shared by every parser, so it is emptied before the second parse.
        vm.clear();
        parser().processArguments(new String[] {"-jar", plain.getPath()});
        assertTrue(vm.toString().endsWith(", -jar, " + plain.getPath() + "]"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aClassPathThatIsNotThereIsRefused() {
        // A class path that doesn't exist makes processArguments throw IllegalArgumentException.
        parser().processArguments(new String[] {"-classpath", "no-such-folder", "Hello"});
    }
}
