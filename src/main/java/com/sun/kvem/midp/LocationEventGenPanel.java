/*
 * A Swing panel for setting a simulated location provider's state, the device orientation and the
 * device position, and for reporting those settings as semicolon-separated strings keyed by
 * numeric event codes. start builds the controls through createUI and reads accuracy bounds from
 * system properties. Most controls call eventManager.injectSystemEvent, so setEventManager must
 * come before any user input, and getEventData then answers with the current values for the code
 * asked. The orientation sliders and number fields mirror each other through stateChanged and
 * propertyChange, which share the propertyChange flag. A location script loaded through the inner
 * navigator panel pushes each new waypoint into the location fields through an observer.
 */
package com.sun.kvem.midp;

import com.sun.jme.emulator.events.spi.EventDataProvider;
import com.sun.jme.emulator.events.spi.EventManagerSpi;
import com.sun.jme.toolkit.location.script.player.LocationScript;
import com.sun.jme.toolkit.location.script.player.ScriptLocation;
import com.sun.kvem.ExternalEventManager;
import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.LabeledComponentBlock;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.NumberFormatter;

import org.apache.log4j.Logger;

public class LocationEventGenPanel extends JPanel implements EventGenUI, ChangeListener, PropertyChangeListener, EventDataProvider {
    private static final Logger LOGGER = Logger.getLogger(LocationEventGenPanel.class);
        
    /**
     * Event codes kept as strings so getEventData can compare them with its argument, and parsed
     * with Integer.parseInt when injected; provider state changes are injected as STATE plus
     * selected index plus one, e.g. the third entry (index 2) gives 4003.
     */
    private static final String STATE = "4000";
    private static final String ORIENTATION = "4100";
    private static final String LOCATION = "4200";
    private static final String ACCURACY = "4300";
     
    /**
     * Item indexes of the orientationState combo box, so they must follow the order its entries
     * are created in.
     */
    private static final int ORIENTATION_UNSUPPORTED = 0;
    private static final int ORIENTATION_SUPPORTED = 1;
    private static final int ORIENTATION_UNAVAILABLE = 2;
        
    private EventManagerSpi eventManager;
    private JFrame parent;
    
    private JComboBox providerState;
    private JComboBox orientationState;
    private JCheckBox magneticOrientation;
    private JSlider pitchSlider;
    private JFormattedTextField pitchField;
    private JSlider rollSlider;
    private JFormattedTextField rollField;
    private JSlider azimuthSlider;
    private JFormattedTextField azimuthField;
    
    /**
     * These fields belong to each instance. Each createUI call replaces
     * them.
     */
    private JFormattedTextField latField;
    private JFormattedTextField longField;
    private JFormattedTextField altField;
    private JFormattedTextField speedField;
    private JFormattedTextField courseField;
    private JTextField scriptField;
    
    /**
     * Set by propertyChange while it moves a slider, so that stateChanged does not copy the
     * slider's whole-number value back over the field; without it a typed 12.7 would be rounded by
     * the slider to 12 and written back as 12.0.
     */
    private boolean propertyChange;
    
    /**
     * Null until a script is loaded by the start button, and reset to null whenever the script
     * path text changes.
     */
    private LocationScript loadedLocationScript;
    /**
     * Set when loading the named script fails, which keeps the start button disabled until the
     * path text is edited.
     */
    private boolean invalidScriptName;
    
    /**
     * Filled by start; accuracy is reported as a random fraction of these bounds.
     */
    private Random generator;
    private float horizontalAccuracy;
    private float verticalAccuracy;
    
    private Icon prevWaypointIcon;
    private Icon nextWaypointIcon;
    private Icon stopIcon;
    private Icon pauseIcon;
    private Icon startIcon;
    
    /**
     * Registered for both location and state changes of the loaded script, so either kind
     * refreshes the location fields and injects a LOCATION event.
     */
    private Observer locationScriptObserver = new Observer() {
        public void update(Observable o, Object arg) {
            updateLocationFromScript();
        }
    };
    
    public void setEventManager(EventManagerSpi eventManager) {
        this.eventManager = eventManager;
    }
    
    /**
     * Registers this panel with the external manager.
     */
    public void setExternalEventManager(ExternalEventManager eventManager) {
        eventManager.register(this);
    }
    
    /**
     * The icon setters must run before start, because createUI hands the icons to the navigator
     * panel when it builds it.
     */
    public void setPrevWaypointIcon(Icon prevWaypointIcon) {
        this.prevWaypointIcon = prevWaypointIcon;
    }

    
    public void setStopIcon(Icon stopIcon) {
        this.stopIcon = stopIcon;
    }
    
    public void setPauseIcon(Icon pauseIcon) {
        this.pauseIcon = pauseIcon;
    }
    
    
    public void setStartIcon(Icon startIcon) {
        this.startIcon = startIcon;
    }
    
    public void setNextWaypointIcon(Icon nextWaypointIcon) {
        this.nextWaypointIcon = nextWaypointIcon;
    }
    
    /**
     * Builds the UI first, then reads the accuracy bounds; a missing property gives "0", and text
     * that is not a float, e.g. "abc", also falls back to 0, so that accuracy is always reported
     * as 0.0.
     */
    public void start() {
        try {
            createUI();
            
            generator = new Random();
            String horizontalAccuracyProperty = System.getProperty("lapi.horizontalAccuracy", "0");
            String verticalAccuracyProperty = System.getProperty("lapi.verticalAccuracy", "0");
            try {
                horizontalAccuracy = Float.parseFloat(horizontalAccuracyProperty);
            } catch (NumberFormatException nfe) {
                horizontalAccuracy = 0;
            }
            try {
                verticalAccuracy = Float.parseFloat(verticalAccuracyProperty);
            } catch (NumberFormatException nfe) {
                verticalAccuracy = 0;
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds the data string for one event code from the live controls; an unrecognised code
     * returns null. STATE gives the selected index plus one, e.g. "1" for the first entry.
     */
    public String getEventData(String eventName) {
        if (eventName.equals(STATE)) {
            return String.valueOf(providerState.getSelectedIndex() + 1);
        } else if (eventName.equals(ORIENTATION)) {
            LOGGER.debug("Orientation requested");
            // Supported gives azimuth;magnetic;pitch;roll from the field values, e.g. with a
            // magnetic check and zeroes elsewhere the string is 0;true;0;0 in the value's own
            // formatting, while Unsupported gives "false" and Unavailable gives "null".
            switch (orientationState.getSelectedIndex()) {
            case ORIENTATION_UNSUPPORTED:
                return "false";
            case ORIENTATION_SUPPORTED:
                StringBuffer sb = new StringBuffer();
                sb.append(azimuthField.getValue());
                sb.append(";");
                sb.append(magneticOrientation.isSelected());
                sb.append(";");
                sb.append(pitchField.getValue());
                sb.append(";");
                sb.append(rollField.getValue());
                LOGGER.debug("Orientation = " + sb.toString());
                return sb.toString();
            case ORIENTATION_UNAVAILABLE:
                return "null";
            }
        } else if (eventName.equals(LOCATION)) {
            // Joins latitude, longitude, altitude, speed and course; a location field that was
            // never given a value appends "null", because these fields start empty.
            StringBuffer sb = new StringBuffer();
            sb.append(latField.getValue());
            sb.append(";");
            sb.append(longField.getValue());
            sb.append(";");
            sb.append(altField.getValue());
            sb.append(";");
            sb.append(speedField.getValue());
            sb.append(";");
            sb.append(courseField.getValue());
            LOGGER.debug("Location = " + sb.toString());
            return sb.toString();

        } else if (eventName.equals(ACCURACY)) {
            // nextFloat lies in [0, 1), so with a bound of 10 each reported accuracy falls between
            // 0 and just under 10.
            StringBuffer sb = new StringBuffer();
            sb.append(generator.nextFloat() * horizontalAccuracy);
            sb.append(";");
            sb.append(generator.nextFloat() * verticalAccuracy);
            LOGGER.debug("Accuracy = " + sb.toString());
            return sb.toString();
        }
        return null;
        
    }
    
    /**
     * Copies the script's current waypoint and speed into the location fields and then injects
     * LOCATION so the new values are read out; if the script has no current location, nothing is
     * changed or sent. These fields have no property listener, so setting them triggers no
     * orientation event.
     */
    private void updateLocationFromScript() {
        ScriptLocation location = loadedLocationScript.getCurrentLocation();
        if (location != null) {
            latField.setValue(new Double(location.getLatitude()));
            longField.setValue(new Double(location.getLongitude()));
            altField.setValue(new Float(location.getAltitude()));
            speedField.setValue(new Float(loadedLocationScript.getCurrentSpeed()));
            courseField.setValue(new Float(location.getCourse()));
            eventManager.injectSystemEvent(Integer.parseInt(LOCATION));
        }
    }
    
    /**
     * Orientation controls are editable only when Supported is selected; the other two choices
     * disable all six.
     */
    private void updateSliderStates() {
        boolean supported = orientationState.getSelectedIndex() == ORIENTATION_SUPPORTED;
        azimuthSlider.setEnabled(supported);
        azimuthField.setEnabled(supported);
        rollSlider.setEnabled(supported);
        pitchSlider.setEnabled(supported);
        rollField.setEnabled(supported);
        pitchField.setEnabled(supported);
    }
    
    /**
     * Lays out three titled blocks (provider north, orientation centre, location and script south)
     * and wires their listeners to the event manager.
     */
    private void createUI() {
        JPanel panel = this;
        JButton button;
        
        panel.setLayout(new BorderLayout(0, 0));
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        
        
        LabeledComponentBlock providerPanel = new LabeledComponentBlock();
        providerPanel.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("LAPI.PROVIDER")));
        providerState = new JComboBox(new String[] {
            ToolkitResources.getString("LAPI.PROVIDER_STATE_AVAILABLE"),
            ToolkitResources.getString("LAPI.PROVIDER_STATE_UNAVAILABLE"),
            ToolkitResources.getString("LAPI.PROVIDER_STATE_NO_SERVICE")
        });
        // Each new selection is injected at once as its own code.
        providerState.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                eventManager.injectSystemEvent(Integer.parseInt(STATE) + providerState.getSelectedIndex() + 1);
            }
        });
        
        providerPanel.addRow(ToolkitResources.getString("LAPI.PROVIDER_STATE"), providerState);
        
        panel.add(providerPanel, BorderLayout.NORTH);
        
        LabeledComponentBlock orientationPanel = new LabeledComponentBlock();
        orientationPanel.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("LAPI.PROVIDER_ORIENTATION")));
        
        orientationState = new JComboBox(new String[] {
            ToolkitResources.getString("LAPI.PROVIDER_ORIENTATION_UNSUPPORTED"),
            ToolkitResources.getString("LAPI.PROVIDER_ORIENTATION_SUPPORTED"),
            ToolkitResources.getString("LAPI.PROVIDER_ORIENTATION_UNAVAILABLE")
        });
        // Starts on Supported, which matches ORIENTATION_SUPPORTED.
        orientationState.setSelectedIndex(1);
        orientationPanel.addRow(ToolkitResources.getString("LAPI.ORIENTATION_STATE"), orientationState);

        // Slider fields start at 0, matching each slider's initial value.
        azimuthSlider = createJSlider(0, 360, 0, 60, 15);
        azimuthSlider.addChangeListener(this);
        azimuthField = createSliderField(0, 360);
        azimuthField.addPropertyChangeListener(this);
        orientationPanel.addRow(ToolkitResources.getString("LAPI.AZIMUTH"), azimuthSlider, azimuthField);
        
        pitchSlider = createJSlider(-90, 90, 0, 30, 10);
        pitchSlider.addChangeListener(this);
        pitchField = createSliderField(-90, 90);
        pitchField.addPropertyChangeListener(this);
        orientationPanel.addRow(ToolkitResources.getString("LAPI.PITCH"), pitchSlider, pitchField);
        
        rollSlider = createJSlider(-180, 180, 0, 60, 15);
        rollSlider.addChangeListener(this);
        rollField = createSliderField(-180, 180);
        rollField.addPropertyChangeListener(this);
        orientationPanel.addRow(ToolkitResources.getString("LAPI.ROLL"), rollSlider, rollField);
        
        orientationState.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateSliderStates();
            }
        });
        
        magneticOrientation = new JCheckBox(ToolkitResources.getString("LAPI.MAGNETIC_ORIENTATION"));
        orientationPanel.addRow(null, magneticOrientation);

        panel.add(orientationPanel, BorderLayout.CENTER);
        
        
        LabeledComponentBlock locationPanel = new LabeledComponentBlock();
        locationPanel.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("LAPI.DEVICE_LOCATION")));
        
        // The location fields get no initial value; they are filled by the user or by a loaded
        // script.
        latField = createFormattedField(-90, 90);
        longField = createFormattedField(-180, 180);
        // Altitude has no lower bound, while speed cannot be negative and course is limited to
        // 0–360.
        altField = createFormattedField(Float.NEGATIVE_INFINITY, Float.MAX_VALUE);
        speedField = createFormattedField(0, Float.MAX_VALUE);
        courseField = createFormattedField(0, 360);
        
        button = new JButton(ToolkitResources.getString("LAPI.SEND"));
        button.setToolTipText(ToolkitResources.getString("LAPI.TOOLTIP_SEND"));
        // Sending injects only the code; the values go out when getEventData is asked for
        // LOCATION.
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                eventManager.injectSystemEvent(Integer.parseInt(LOCATION));
            }
        });
        
        locationPanel.addRow(ToolkitResources.getString("LAPI.LAT"), latField);
        locationPanel.addRow(ToolkitResources.getString("LAPI.LONG"), longField);
        locationPanel.addRow(ToolkitResources.getString("LAPI.ALT"), altField);
        locationPanel.addRow(ToolkitResources.getString("LAPI.SPEED"), speedField);
        locationPanel.addRow(ToolkitResources.getString("LAPI.COURSE"), courseField);
        
        locationPanel.addRow(null, new int[0], button);
        locationPanel.addRow(null, new JSeparator());
        
        scriptField = new JTextField(20);
        // The icons are read here, so any set after start never reach the navigator.
        final ScriptNavigatorPanel scriptNavigatorPanel = new ScriptNavigatorPanel(new Icon[] {
            prevWaypointIcon, startIcon, pauseIcon, stopIcon, nextWaypointIcon
        });
        scriptField.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent evt) {
                eventResponse();
            }
            
            public void insertUpdate(DocumentEvent evt) {
                eventResponse();
            }
            
            public void removeUpdate(DocumentEvent evt) {
                eventResponse();
            }
            
            // Any edit to the path drops a loaded script: it detaches the observer and hands null
            // to the navigator, so the next start press loads from the new path. With no script
            // loaded it clears a previous load failure and refreshes the buttons so the new name
            // can be started.
            private void eventResponse() {
                if (loadedLocationScript != null) {
                    loadedLocationScript.deleteLocationChangeObserver(locationScriptObserver);
                    loadedLocationScript.deleteStateChangeObserver(locationScriptObserver);
                    loadedLocationScript = null;
                    scriptNavigatorPanel.setLocationScript(loadedLocationScript);
                } else {
                    invalidScriptName = false;
                    scriptNavigatorPanel.updateButtons();
                }
            }
        });
        
        button = createButton(
                ToolkitResources.getString("LAPI.BROWSE_SCRIPT"),
                ToolkitResources.getString("LAPI.BROWSE_SCRIPT_SHORTCUT"),
                ToolkitResources.getString("LAPI.BROWSE_SCRIPT_TOOLTIP"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                SmartFileChooser fileChooser = new SmartFileChooser(ToolkitDirs.APPS);
                if (fileChooser.showOpenDialog(parent) ==
                        JFileChooser.APPROVE_OPTION) {
                    // Setting the text fires the document listener above, which resets the script
                    // state for the new path.
                    scriptField.setText(fileChooser.getSelectedFile().toString());
                }
            }
        });
        
        locationPanel.addRow(ToolkitResources.getString("LAPI.SCRIPT"), scriptField, button);
        
        locationPanel.addRow(null, scriptNavigatorPanel);
        
        panel.add(locationPanel, BorderLayout.SOUTH);
        
        // Brings the slider enablement in line with the default Supported choice, since no action
        // event fires for it.
        updateSliderStates();
    }
    
    public JPanel getGUI() {
        return this;
    }
    
    public String getTitle() {
        return ToolkitResources.getString("LOCATION");
    }
    
    
    /**
     * Commits the typed text if it parses within the formatter's bounds; otherwise it resets the
     * field to its last valid value, dropping the text.
     */
    private void validate(JFormattedTextField field) {
        try {
            field.commitEdit();
        } catch (ParseException e) {
            field.setValue(field.getValue());
        }
    }
    
    /**
     * When the frame closes, each location field is committed or reverted so none is left holding
     * unparsed text.
     */
    WindowListener windowListener = new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
            JFormattedTextField[] fields = new JFormattedTextField[] {
                    latField, longField, altField, speedField, courseField
            };
            for (int i = 0 ; i < fields.length ; i++) {
                validate(fields[i]);
            }
        }
    };
    
    /**
     * The manager's frame becomes the parent for the file chooser and receives the closing
     * listener.
     */
    public void setParent(ExternalEventManager manager) {
        this.parent = manager.getFrame();
        parent.addWindowListener(windowListener);
    }
    
    
    /**
     * Shows between one and nine fraction digits, e.g. 12 appears as "12.0", and the formatter's
     * Float bounds reject entries outside [min, max].
     */
    private JFormattedTextField createFormattedField(float min, float max) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(9);
        format.setMinimumFractionDigits(1);
        NumberFormatter formatter = new NumberFormatter(format);
        formatter.setMinimum(new Float(min));
        formatter.setMaximum(new Float(max));
        return new JFormattedTextField(formatter);
    }
    
    /**
     * Slider companion fields use the default number format and start at 0, so getEventData has a
     * value for them from the start.
     */
    private JFormattedTextField createSliderField(float min, float max) {
        NumberFormat format = NumberFormat.getNumberInstance();
        NumberFormatter formatter = new NumberFormatter(format);
        formatter.setMinimum(new Float(min));
        formatter.setMaximum(new Float(max));
        JFormattedTextField field = new JFormattedTextField(formatter);
        field.setValue(new Float(0));
        field.setColumns(4);
        field.setMaximumSize(new Dimension(30, 30));
        return field;
    }
    
    private JSlider createJSlider(int min, int max, int initial, int majorTickSpacing, int minorTickSpacing) {
        JSlider slider = new JSlider(min, max, initial);
        slider.setMajorTickSpacing(majorTickSpacing);
        slider.setMinorTickSpacing(minorTickSpacing);
        slider.setPaintTicks(true);
        slider.setPaintLabels(true);
        return slider;
    }
    
    /**
     * Copies a moved slider's value into its field as a Float; that fires propertyChange, which
     * sets the slider to the same value and injects ORIENTATION, so dragging a slider also reports
     * the new orientation. When the flag is set, the change came from propertyChange, so it is
     * consumed and nothing is written back.
     */
    public void stateChanged(ChangeEvent e) {
        JSlider source = (JSlider)e.getSource();
        int value = source.getValue();
        if (propertyChange) {
            propertyChange = false;
            return;
        }
        if (source.equals(pitchSlider)) {
            pitchField.setValue(new Float(value));
        }
        if (source.equals(azimuthSlider)) {
            azimuthField.setValue(new Float(value));
        }
        if (source.equals(rollSlider)) {
            rollField.setValue(new Float(value));
        }
        
    }
    
    /**
     * Reacts only to committed "value" changes of the three orientation fields: it raises the
     * flag, moves the matching slider to the value's integer part (e.g. 45.6 moves it to 45 while
     * the field keeps 45.6), then injects ORIENTATION.
     */
    public void propertyChange(PropertyChangeEvent e) {
        if ("value".equals(e.getPropertyName())) {
            JFormattedTextField source = (JFormattedTextField)e.getSource();
            propertyChange = true;
            Number value = (Number)e.getNewValue();
            if (source.equals(pitchField)) {
                pitchSlider.setValue(value.intValue());
            }
            if (source.equals(azimuthField)) {
                azimuthSlider.setValue(value.intValue());
            }
            if (source.equals(rollField)) {
                rollSlider.setValue(value.intValue());
            }
            // A slider already at the value fired no change that would have cleared the flag.
            propertyChange = false;
            eventManager.injectSystemEvent(Integer.parseInt(ORIENTATION));
        }
        
    }
    
    /**
     * Uses the first character of the mnemonic text; a null or empty mnemonic leaves the button
     * without one.
     */
    private static JButton createButton(String text, String mnemonic, String toolTip) {
        JButton b = new JButton(text);
        if (mnemonic != null && mnemonic.length() > 0) {
            b.setMnemonic(mnemonic.charAt(0));
        }
        b.setToolTipText(toolTip);
        return b;
    }
    
    /**
     * Adds loading of the script named in scriptField to the start action of the base script
     * panel.
     */
    private class ScriptNavigatorPanel extends ScriptPanel {
        
        ScriptNavigatorPanel(Icon[] icons) {
            super(icons);
        }
        
        
        /**
         * The base panel's answer wins when it allows start; otherwise start is allowed only when
         * a path is entered, it has not failed to load, and no script is loaded yet, so the first
         * press can load it.
         */
        protected boolean enableStartButton() {
            if (super.enableStartButton()) {
                return true;
            }
            
            return !invalidScriptName && scriptField.getText().length() > 0 && loadedLocationScript == null;
        }
        
        /**
         * The first press loads and reads the file, closing the stream even when loading throws,
         * then attaches the observer and hands the script to the base panel; later presses go
         * straight to the base action.
         */
        protected void startButtonAction() {
            if (loadedLocationScript == null) {
                try {
                    FileInputStream scriptStream = new FileInputStream(scriptField.getText());
                    try {
                        loadedLocationScript = LocationScript.load(scriptStream);
                    } finally {
                        scriptStream.close();
                    }
                    // Showing the first waypoint before attaching the observer makes the initial
                    // location appear and be sent at once.
                    updateLocationFromScript();
                    loadedLocationScript.addLocationChangeObserver(locationScriptObserver);
                    loadedLocationScript.addStateChangeObserver(locationScriptObserver);
                    setLocationScript(loadedLocationScript);
                    // If the base panel still refuses to start after getting the script, an error
                    // is shown and the base start action is skipped.
                    if (!super.enableStartButton()) {
                        // No waypoints loaded- not a valid script
                        JOptionPane.showMessageDialog(
                                LocationEventGenPanel.this,
                                ToolkitResources.getString("LAPI.SCRIPT_NO_WAYPOINTS"),
                                ToolkitResources.getString("ERROR"),
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                } catch (IOException ioe) {
                    // A read failure marks the name invalid and refreshes the buttons, which
                    // disables start until the path is edited.
                    JOptionPane.showMessageDialog(
                            LocationEventGenPanel.this,
                            ToolkitResources.getString("LAPI.SCRIPT_LOADING_FAILED"),
                            ToolkitResources.getString("ERROR"),
                            JOptionPane.ERROR_MESSAGE);
                    invalidScriptName = true;
                    updateButtons();
                    return;
                }
            }
            super.startButtonAction();
        }
    }
    
    
    
}
