/*
 * Writes a script and tag files into a temporary folder, runs the script through
 * ContactlessScript, and records what its callbacks report. The callbacks fill lists that the test
 * reads afterwards, and stop counts down a latch that script waits on for up to 5 seconds. A tag
 * the script attached is then handed to an NfcPanel with an EventBridge, to check the event and
 * data the device receives. Bad scripts are checked by the lines printed and by no tag being
 * attached.
 */
package com.sun.jme.toolkit.jsr257.script;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.jme.toolkit.jsr257.NfcPanel;
import com.sun.jme.toolkit.jsr257.NfcTag;
import com.sun.kvem.midp.EventBridge;
import com.sun.kvem.standin.ProcessLime;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The contactless tab: a script defines, attaches and detaches a tag described in XML, and an
 * attached tag reaches the device.
 */
public class ContactlessTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Lines the script reports through print, such as errors in a command or a tag file.
     */
    private final List<String> printed = new CopyOnWriteArrayList<String>();
    private final List<NfcTag> attached = new CopyOnWriteArrayList<NfcTag>();
    /**
     * Starts at 1 and reaches zero at the first stop; later awaits return at once.
     */
    private final CountDownLatch stopped = new CountDownLatch(1);

    private File file(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    /**
     * Executes the script, then fails unless it stops within 5 seconds; only then are the lists
     * read.
     */
    private ContactlessScript script(String text) throws Exception {
        ContactlessScript script = new ContactlessScript(file("run.script", text), new ContactlessScript.TagListener() {
            public void print(String line) {
                printed.add(line);
            }

            public void attach(NfcTag tag) {
                attached.add(tag);
            }
        }, new ContactlessScript.ActionListener() {
            public void stop() {
                stopped.countDown();
            }
        });
        script.execute();
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        return script;
    }

    @Test
    public void scriptAttachesItsTagToTheDevice() throws Exception {
        File poster = file("poster.xml", "<tag uid='04A2'><record type='text/plain'>Hi</record></tag>");
        // Covers a comment line, a lowercase command, a WAIT and a DETACH, so the script ends with
        // the tag defined but detached.
        ContactlessScript script = script("# poster\nTAG poster " + poster + "\nattach poster\nWAIT 10\nDETACH poster\n");
        NfcTag tag = attached.get(0);
        // The title holds the tag's name, then NDEF and the uid from the XML, although the XML
        // sets no type.
        assertEquals("poster (NDEF, 04A2)", tag.getTitle());
        assertFalse(tag.isAttached());
        // The same tag object is kept among the script's defined tags.
        assertEquals(tag, script.getTags().iterator().next());

        EventBridge events = new EventBridge();
        events.setLime(new ProcessLime());
        NfcPanel panel = new NfcPanel();
        panel.setEventManager(events);
        // The tag is marked attached before the panel gets it, and the panel is expected to queue
        // one event of code 11 carrying the tag's id.
        tag.setAttached(true);
        panel.attach(tag);
        assertArrayEquals(new int[] {11, tag.getId(), 0, 0}, EventBridge.getEvents(false, 1000));
        // The event data joins the type, the uid and each record's MIME type and text; once the
        // tag is detached the panel returns no data for it.
        assertEquals("NDEF;04A2;text/plain:Hi", panel.getEventData(String.valueOf(tag.getId())));
        tag.setAttached(false);
        assertNull(panel.getEventData(String.valueOf(tag.getId())));
    }

    @Test
    public void badScriptsAndTagsAreReported() throws Exception {
        // TAG without a file path is reported in a message that names the command.
        script("TAG poster\n");
        assertTrue(printed.get(0), printed.get(0).contains("TAG"));
        printed.clear();
        // A tag file without a uid is reported as such, and the following ATTACH adds nothing.
        File noUid = file("blank.xml", "<tag type='NDEF'/>");
        script("TAG blank " + noUid + "\nATTACH blank\n");
        assertTrue(printed.get(0), printed.get(0).contains("uid"));
        assertTrue(attached.isEmpty());
    }
}
