/*
 * Builds the contactless tab and keeps its tags: start loads the saved settings, then lays out the
 * tag list with its Add, Attach and Detach buttons, the output log and a script panel. A tag
 * enters through addTag, which parses a chosen XML file, or through attach. Each tag is held
 * twice: in known, which getEventData reads from any thread, and in the list model, which changes
 * only on the event thread. setEventManager must be called before any tag is attached, because
 * attach injects the tag's id through the event manager.
 */
package com.sun.jme.toolkit.jsr257;

import com.sun.jme.emulator.events.spi.EventManagerSpi;
import com.sun.jme.toolkit.jsr257.script.ContactlessScript;
import com.sun.jme.toolkit.jsr257.script.ScriptPanel;
import com.sun.kvem.ExternalEventManager;
import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The contactless (NFC) tab: the tags described in XML files that are added by hand or defined by
 * a contactless script, attached to the device's field and detached. Attaching a tag tells the
 * device (a system event of the tag's id); the device reads the attached tag's data for that id.
 */
public class NfcPanel extends JPanel implements EventGenUI, ContactlessScript.TagListener {
    private static final Logger LOGGER = Logger.getLogger(NfcPanel.class);

    private EventManagerSpi eventManager;
    /**
     * May stay null; settings then live only in memory.
     */
    private File propertiesFile;
    /**
     * Loaded once by start and rewritten whole by storeProperty; "tag.directory" holds the folder
     * where the tag chooser opens.
     */
    private final Properties properties = new Properties();
    private final DefaultListModel tags = new DefaultListModel();
    /**
     * The tags the device may read, kept apart from the list's model, which changes on the event
     * thread only.
     */
    private final List<NfcTag> known = new CopyOnWriteArrayList<NfcTag>();
    private final JTextArea output = new JTextArea(8, 30);
    private final JList tagList = new JList(tags);
    /**
     * Null until setParent runs; the chooser then opens without an owner frame.
     */
    private JFrame parent;

    public void setEventManager(EventManagerSpi eventManager) {
        this.eventManager = eventManager;
    }

    public void setExternalEventManager(ExternalEventManager manager) {
        manager.register(this);
    }

    /**
     * The file that keeps the panel's settings (the last script).
     */
    public void setPropertiesFile(File propertiesFile) {
        this.propertiesFile = propertiesFile;
    }

    /**
     * Settings are loaded before the UI is built. Call start once, since each call adds the
     * components again. If loading fails, the exception leaves start before any component is
     * added.
     */
    public void start() throws IOException {
        // With no settings file, the panel starts with empty properties.
        if (propertiesFile != null && propertiesFile.isFile()) {
            InputStream in = new FileInputStream(propertiesFile);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        }
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        buttons.add(button("CONTACTLESS.ADD_TAG", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addTag();
            }
        }));
        buttons.add(button("CONTACTLESS.ATTACH", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The selection is null when nothing is selected, and the button then does
                // nothing.
                NfcTag tag = (NfcTag) tagList.getSelectedValue();
                if (tag != null) {
                    print(ToolkitResources.format("CONTACTLESS.TAG.ATTACHED", tag.getTitle()));
                    // The flag is set before the event is injected, so getEventData already finds
                    // the tag attached when the device asks for its data.
                    tag.setAttached(true);
                    attach(tag);
                }
            }
        }));
        buttons.add(button("CONTACTLESS.DETACH", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                NfcTag tag = (NfcTag) tagList.getSelectedValue();
                if (tag != null) {
                    print(ToolkitResources.format("CONTACTLESS.TAG.DETACHED", tag.getTitle()));
                    // Detaching only clears the flag: the tag stays listed and known, no event is
                    // sent, and getEventData returns null for its id from then on.
                    tag.setAttached(false);
                }
            }
        }));
        JPanel tagsPanel = new JPanel(new BorderLayout(0, 4));
        tagsPanel.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("CONTACTLESS.TAGS")));
        tagsPanel.add(new JScrollPane(tagList), BorderLayout.CENTER);
        tagsPanel.add(buttons, BorderLayout.SOUTH);
        output.setEditable(false);
        setLayout(new BorderLayout(0, 4));
        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, tagsPanel, new JScrollPane(output)), BorderLayout.CENTER);
        add(new ScriptPanel(this, this), BorderLayout.SOUTH);
    }

    private static JButton button(String key, ActionListener listener) {
        JButton button = new JButton();
        ToolkitResources.setLocalizedText(button, ToolkitResources.getString(key));
        button.addActionListener(listener);
        return button;
    }

    private void addTag() {
        JFileChooser chooser = new JFileChooser(properties.getProperty("tag.directory"));
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        // Stored before parsing, so the folder is remembered even when the file turns out invalid.
        storeProperty("tag.directory", file.getParent());
        try {
            // Drops only the last extension: "door.tag.xml" gives "door.tag", and a name without a
            // dot stays as it is.
            String name = file.getName().replaceFirst("\\.[^.]*$", "");
            // Takes the current value of the shared counter ContactlessScript.tagId as this tag's
            // id and advances it. That id is what attach injects and what getEventData matches.
            // XmlParser closes the file stream itself.
            NfcTag tag = NfcTag.createInstance(ContactlessScript.tagId++, name, new XmlParser(new FileInputStream(file)));
            known.add(tag);
            tags.addElement(tag);
            tagList.setSelectedValue(tag, true);
            print(ToolkitResources.format("CONTACTLESS.TAG.DEFINE", tag.getTitle()));
        } catch (Exception e) {
            print(ToolkitResources.format("CONTACTLESS.TAG.ERROR", new Object[] {file, e.getMessage()}));
        }
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Sets the value in memory, then writes all properties to the file.
     */
    public void storeProperty(String key, String value) {
        properties.setProperty(key, value);
        if (propertiesFile == null) {
            return;
        }
        try {
            propertiesFile.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(propertiesFile);
            properties.store(out, null);
            out.close();
        } catch (IOException e) {
            LOGGER.error("Cannot keep the settings in " + propertiesFile, e);
        }
    }

    /**
     * May be called from any thread; the append is deferred to the event thread, and each text
     * gets its own line.
     */
    public void print(final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                output.append(text + "\n");
            }
        });
    }

    /**
     * Puts the tag in the device's field: the device is told the tag's id.
     */
    public void attach(final NfcTag tag) {
        // NfcTag keeps Object's equals, so this checks identity; attaching the same tag again does
        // not add it twice.
        if (!known.contains(tag)) {
            known.add(tag);
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (!tags.contains(tag)) {
                    tags.addElement(tag);
                }
                tagList.repaint();
            }
        });
        // attach does not set the attached flag, so callers must set it first, as the Attach
        // button does. The event may arrive before the deferred list update runs, but known
        // already holds the tag.
        eventManager.injectSystemEvent(tag.getId());
    }

    public String getTitle() {
        return ToolkitResources.getString("CONTACTLESS");
    }

    public JPanel getGUI() {
        return this;
    }

    public void setParent(ExternalEventManager manager) {
        parent = manager.getFrame();
    }

    /**
     * @return the data of the attached tag whose id is the event, or null
     */
    public String getEventData(String event) {
        // The event is the tag id in decimal, so a tag with id 3 answers "3" only while attached.
        // The copy-on-write list is iterated as a snapshot while other threads add tags.
        for (NfcTag tag : known) {
            if (String.valueOf(tag.getId()).equals(event) && tag.isAttached()) {
                return tag.getData();
            }
        }
        return null;
    }
}
