/*
 * Tests JavaCallBridge by calling its static methods reflectively on a copy of the class loaded
 * through ContainerClassLoader from target/classes. setUp first writes a registry file naming a
 * QuickTime folder. It then builds that loader over a parent that refuses the media packages, so
 * the bridge and MediaBridge come from the container and share its static state. The test checks
 * handles, a WAV's duration, playback time after stop, and the error left by a file that is not
 * sound.
 */
package com.sun.mmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.jme.toolkit.bootstrap.ContainerClassLoader;
import com.sun.jme.toolkit.util.winreg.WindowsRegistry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The VM's media calls through JavaCallBridge, with the media classes loaded as the device module
 * loads them (the container's class loader, which takes QuickTime's QTJava.zip from the folder
 * the registry names).
 */
public class JavaCallBridgeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Class<?> bridge;

    @After
    public void tearDown() {
        System.clearProperty("windows.registry");
    }

    /**
     * Invokes the first public method of the loaded bridge with this name and argument count as a
     * static call; reflection unboxes the boxed ints for int parameters.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : bridge.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A file system root with a WAV of 1.5 s (12000 frames at 8 kHz) in root1/.
     */
    private void setUp() throws Exception {
        // Points the registry at a file in the temporary folder; tearDown clears the property
        // after each test.
        System.setProperty("windows.registry", folder.newFile("registry").getPath());
        File quickTime = folder.newFolder("QuickTime");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(quickTime, "QTJava.zip")));
        zip.putNextEntry(new ZipEntry("quicktime/"));
        zip.close();
        // Root 2 under this key and value name holds the folder where the QTJava.zip made above
        // lies.
        WindowsRegistry.getInstance().setStringValue(2, "SOFTWARE\\Apple Computer, Inc.\\QuickTime", "QTSysDir",
                quickTime.getPath());

        // Refuses the media and quicktime packages, so no copy of them comes from the test's class
        // path, only from the container's own files.
        ClassLoader withoutMedia = new ClassLoader(getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.matches("(com\\.sun\\.mmedia|com\\.sun\\.kvem\\.mma|quicktime)\\..*")) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
        ContainerClassLoader loader = new ContainerClassLoader(withoutMedia);
        loader.addFile(new File("target/classes"));
        bridge = loader.loadClass(JavaCallBridge.class.getName());
        File roots = folder.newFolder("filesystem");
        new File(roots, "root1").mkdir();
        // The directory is set on the MediaBridge the container loaded, not on the test's class,
        // because the container's copy has its own static state.
        loader.loadClass(MediaBridge.class.getName()).getMethod("setFileSystemDirectory", File.class).invoke(null, roots);
        // 8 kHz, 16-bit mono is 2 bytes a frame, so 24000 zero bytes are 12000 frames, 1.5 s, the
        // 1500 ms checked below.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[24000]), format, 12000),
                AudioFileFormat.Type.WAVE, new File(roots, "root1/tone.wav"));
        // An empty file with a .wav name, used to check a player that cannot be made.
        new FileOutputStream(new File(roots, "root1/text.wav")).close();
    }

    @Test
    public void aWavPlaysForItsDurationAndStops() throws Exception {
        setUp();
        // A missing file and a path leaving the file-system root both give -1 instead of a handle.
        assertEquals(-1L, call("createSoundPlayer", "audio/x-wav", "file:///root1/missing.wav"));
        assertEquals(-1L, call("createSoundPlayer", "audio/x-wav", "file:///../tone.wav"));
        // The result comes back as a Long; the casts narrow it to an int handle, and the first
        // player gets 1.
        int handle = (int) (long) (Long) call("createSoundPlayer", "audio/x-wav", "file:///root1/tone.wav");
        assertEquals(1, handle);
        call("start", handle);
        assertEquals(1500L, call("getDuration", handle));
        Thread.sleep(400);
        call("stop", handle);
        long stopped = (Long) call("getTime", handle);
        // After 400 ms of playing, the time is at least 300 ms and below the 1500 ms end; 300 ms
        // later it must not have moved.
        assertTrue(String.valueOf(stopped), stopped >= 300 && stopped < 1500);
        Thread.sleep(300);
        assertEquals(stopped, call("getTime", handle));

        // a file that is no sound: its player cannot be made, the call fails and tells why
        int text = (int) (long) (Long) call("createSoundPlayer", "audio/x-wav", "file:///root1/text.wav");
        // The empty file still gets the next handle, 2, but its calls fail with -1 and leave a
        // non-empty error in the container's MediaBridge.
        assertEquals(2, text);
        assertEquals(-1L, call("getDuration", text));
        assertTrue(new String((byte[]) bridge.getClassLoader().loadClass(MediaBridge.class.getName())
                .getMethod("getError").invoke(null)).length() > 0);
    }
}
