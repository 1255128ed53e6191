/*
 * Builds a Swing panel that simulates one mobile subscriber's SIM and cellular network settings,
 * and answers event-data requests with the current values under key names that carry the
 * subscriber id. The property setters only store values; start() then links an optional network
 * sensor channel, registers for IMEI changes, builds the controls from the stored values and
 * derives the key names, so every setter it depends on must be called before it. Listeners on the
 * controls keep their enabled states consistent through updateControls and push the signal level
 * to the sensor channel. They also broadcast IMEI edits and hand SIM and voice-call notices to the
 * event bridge on new threads. Two flags stop sensor-to-UI and UI-to-sensor updates from feeding
 * back into each other, and the IMEI field recomputes its final check digit after every edit.
 */
package com.sun.jme.toolkit.ui;

import com.sun.jme.emulator.events.spi.EventDataProvider;
import com.sun.jme.emulator.events.spi.EventManagerSpi;
import com.sun.jme.toolkit.bootstrap.StringUtils;
import com.sun.kvem.ExternalEventManager;
import com.sun.kvem.beansbinding.Converter;
import com.sun.kvem.beansbinding.PropertyAdapter;
import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.sensor.SensorProxyServer;
import com.sun.kvem.sensor.api.Channel;
import com.sun.kvem.sensor.api.Sensor;
import com.sun.kvem.sensor.api.SensorProxy;
import com.sun.kvem.sensor.model.ChannelModel;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.MaskFormatter;

import org.apache.log4j.Logger;

public class MobilePanel extends JPanel implements EventGenUI, EventDataProvider, PropertyChangeListener {

    /**
     * Resource key segments that getUiString joins with dots, so MOBILE and IMSI give the key
     * MOBILE.IMSI; these have package visibility, unlike the private segments below.
     */
    static final String MOBILE_UI_KEY = "MOBILE";
    static final String SINGLE_UI_KEY = "SINGLE";
    static final String MULTI_UI_KEY = "MULTI";
    static final String IMSI_UI_KEY = "IMSI";
    static final String IMEI_UI_KEY = "IMEI";
    static final String HELP_UI_KEY = "HELP";
    static final String HELP_TOOLTIP_UI_KEY = "HELP_TOOLTIP";

    private static final String NETWORK_UI_KEY = "NETWORK";
    private static final String SIGNAL_UI_KEY = "SIGNAL";
    private static final String INFO_UI_KEY = "INFO";
    private static final String OPERATOR_UI_KEY = "OPERATOR";
    private static final String STATE_UI_KEY = "STATE";
    private static final String ROAMING_UI_KEY = "ROAMING";
    private static final String VOICECALL_UI_KEY = "VOICECALL";
    private static final String MCC_UI_KEY = "MCC";
    private static final String MNC_UI_KEY = "MNC";
    private static final String LAC_UI_KEY = "LAC";
    private static final String CID_UI_KEY = "CID";
    private static final String NO_COVERAGE_UI_KEY = "NO_COVERAGE";
    private static final String DBM_UI_KEY = "DBM";
    private static final String INSERTED_SIM_UI_KEY = "INSERTED_SIM";

    /**
     * Range of the signal level shared by the slider and the spinner. The sensor channel receives
     * 0 when no coverage is checked, and a sensor value of 0 is read back as no coverage.
     */
    private static final int MIN_DBM = 0;
    private static final int MAX_DBM = 100;
    /**
     * DEFAULT_NETWORK_STATE is the combo's first selection and the fallback in getEventData;
     * DEFAULT_DBM seeds the slider and spinner and replaces a null spinner value.
     */
    private static final NetworkState DEFAULT_NETWORK_STATE = NetworkState.CONNECTED;
    private static final boolean DEFAULT_ROAMING = false;
    private static final boolean DEFAULT_VOICE_CALL = false;
    private static final boolean DEFAULT_NO_COVEGARE = false;
    private static final boolean DEFAULT_INSERTED_SIM = true;
    private static final int DEFAULT_DBM = 50;

    /**
     * Concatenated with JAVACALL_EVENT_VOICECALL to form the voice-call key that getEventData
     * matches; Java renders the int in decimal, so that key reads "8000.2048" and carries no
     * subscriber suffix.
     */
    private static final String JAVACALL_SYSTEM_PREFIX = "8000.";

    /**
     * System event code passed to the event bridge when the voice-call box is toggled by the user,
     * or when updateControls clears it while it was checked.
     */
    private static final int BRIDGE_EVENT_VOICE_CALL = 8011;
    private static final int JAVACALL_EVENT_VOICECALL = 0x0800;


    /**
     * Base names; initJavacallEventName appends the subscriber id to each, so IMSI for subscriber
     * 0 becomes IMSI0.
     */
    static final String JAVACALL_EVENT_IMSI = "IMSI";
    static final String JAVACALL_EVENT_IMEI = "IMEI";
    private static final String JAVACALL_INSERTED_SIM = "SIM";
    private static final String JAVACALL_EVENT_MCC = "MCC";
    private static final String JAVACALL_EVENT_MNC = "MNC";
    private static final String JAVACALL_EVENT_LAC = "LAC";
    private static final String JAVACALL_EVENT_CID = "CID";
    private static final String JAVACALL_EVENT_OPERATOR = "CELLULAR_NETWOK_OPERATOR_NAME";
    private static final String JAVACALL_EVENT_ROAMING = "ROAMING";
    private static final String JAVACALL_EVENT_NETWORK_STATE = "NET_STATE";
    private static final String JAVACALL_EVENT_NETWORK_SIGNAL = "NET_SIGNAL";

    /**
     * Codes passed with the subscriber id to injectSubscriberEvent. The SIM checkbox reports
     * either one, while edits to the IMSI or operator text report SIM_INSERTED.
     */
    private static final int SIM_INSERTED = 0;
    private static final int SIM_REMOVED = 1;

    /**
     * Per-subscriber keys compared in getEventData. They stay null until start() calls
     * initJavacallEventName, so before then no request can match them.
     */
    private String javacallEventInsertedSim;
    private String javacallEventImsi;
    private String javacallEventImei;
    private String javacallEventMcc;
    private String javacallEventMnc;
    private String javacallEventLac;
    private String javacallEventCid;
    private String javacallEventNetworkOperatorName;
    private String javacallEventRoaming;
    private String javacallEventNetState;
    private String javacallEventNetSignal;
    
    /**
     * Values set through the property setters. initComponents copies them into the controls once,
     * so later setter calls change neither what is shown nor what getEventData reports; an unset
     * dBM is 0.
     */
    private String iMSI;
    private String iMEI;
    private String operator;
    private String mCC;
    private String mNC;
    private String lAC;
    private String cID;
    private boolean roaming;
    private boolean voiceCall;
    private boolean noCoverage;
    private int dBM;
    private boolean hiddenExtProperties;

    /**
     * Filled from a comma-separated list by setAPIName; null until then.
     */
    private String[] apiName;

    private static final Logger LOGGER = Logger.getLogger(MobilePanel.class);
    /**
     * Carries IMEI changes between parties. It must be set before start(), which registers this
     * panel on it, and the IMEI field's document listener fires through it.
     */
    private PropertyChangeSupport propertyChangeSupport;
    private EventManagerSpi eventBridge;
    private SensorProxyServer sensorProxyServer;
    private ExternalEventManager parent;
    private String networkSensorURL;
    private String networkSensorChannelName;
    /**
     * Value property of the linked network sensor channel, found by start(). Null means no sensor
     * link, and the signal controls then only feed getEventData.
     */
    private PropertyAdapter<BigDecimal> networkSensorChannel;

    // Prevent loops in updating controls.
    private boolean sensorIsUpdating = false;
    /**
     * sensorIsUpdating is true while updateNetworkSensor writes to the channel, so the channel
     * listener ignores the echo. networkSignalIsUpdating is true while that listener writes the
     * sensor value into the controls, so updateNetworkSensor does not write it back.
     */
    private boolean networkSignalIsUpdating = false;

    /**
     * Checked means a SIM is present. Unchecking it disables the SIM fields and, through
     * updateControls, forces the network state to DISCONNECTED.
     */
    private JCheckBox insertedSim = new JCheckBox(getUiString(MOBILE_UI_KEY, INSERTED_SIM_UI_KEY), true);
    /**
     * Fifteen digit positions and no literals, so the committed value is the plain digit string.
     */
    private JFormattedTextField imsiField = createFormattedTextField("###############", "", null, null);
    private JFormattedTextField imeiField = createImeiField();
    private JTextField operatorField = new JTextField();
    /**
     * Lists every NetworkState. The visible text comes from NetworkState.toString, while
     * getEventData reports name().
     */
    private JComboBox networkStateCombo = new JComboBox(NetworkState.values());
    private JCheckBox roamingCheckBox = new JCheckBox(getUiString(MOBILE_UI_KEY, NETWORK_UI_KEY, INFO_UI_KEY, ROAMING_UI_KEY),
                                                      false);
    private JCheckBox voiceCallCheckBox = new JCheckBox(getUiString(MOBILE_UI_KEY, NETWORK_UI_KEY, INFO_UI_KEY,
                                                                   VOICECALL_UI_KEY), false);

    private JFormattedTextField mccField = createFormattedTextField("###", "", null, null);

    /**
     * Unlike the masked fields, this formatter lets any typed text stand and only checks it when a
     * commit parses it. "01" or "310" become the value, while "1", "1234" or "12a" throw and leave
     * the previous value in place.
     */
    private JFormattedTextField mncField = createFormattedTextField(new DefaultFormatter() {
            {
                // With invalid text allowed, the field can hold text that does not parse while the
                // user types; only the commit enforces the rule.
                this.setAllowsInvalid(true);
            }

            public Object stringToValue(String value) throws ParseException {
                if (value == null) {
                    return value;
                }
                // The length must be 2 or 3, and then every character must be an ASCII digit.
                if (value.length() < 2 || value.length() > 3) {
                    throw new ParseException("Invalid MNC", 0);
                }
                for (char chr : value.toCharArray()) {
                    if (chr < '0' || chr > '9') {
                        throw new ParseException("Invalid MNC", 0);
                    }
                }
                return super.stringToValue(value);
            }
        }, "", null, null);

    private JFormattedTextField lacField = createFormattedTextField("####", "", null, null);
    /**
     * Accepts any non-empty run of ASCII digits of any length; there is no upper bound, unlike
     * MNC.
     */
    private JFormattedTextField cidField = createFormattedTextField(new DefaultFormatter() {
            {
                // With invalid text disallowed, each edit is parsed as it is made, and an edit
                // whose text stringToValue rejects is refused.
                this.setAllowsInvalid(false);
            }

            public Object stringToValue(String value) throws ParseException {
                if (value == null) {
                    return value;
                }
                if (value.length() < 1) {
                    throw new ParseException("Invalid CID", 0);
                }
                for (char chr : value.toCharArray()) {
                    if (chr < '0' || chr > '9') {
                        throw new ParseException("Invalid CID", 0);
                    }
                }
                return super.stringToValue(value);
            }
        }, "", null, null);
    private JCheckBox noCoverageCheckBox = new JCheckBox(getUiString(MOBILE_UI_KEY, NETWORK_UI_KEY, SIGNAL_UI_KEY,
                                                                     NO_COVERAGE_UI_KEY), false);
    /**
     * Its text field commits on every edit, so typing in it drives the slider and the sensor at
     * once.
     */
    private JSpinner dbmSpinner = createDbmSpinner();
    /**
     * Same range and default as the spinner; the change listeners in initComponents keep the two
     * in step.
     */
    private JSlider dbmSlider = new JSlider(MIN_DBM, MAX_DBM, DEFAULT_DBM);
    private JLabel dbmLabel = new JLabel(getUiString(MOBILE_UI_KEY, NETWORK_UI_KEY, SIGNAL_UI_KEY, DBM_UI_KEY));
    private JButton helpButton = new JButton();

    /**
     * Zero-based. It is shown one-based in the title and appended to every key name.
     */
    private int subscriberId;
    private Action helpTopicsAction;

    /**
     * Sets the subscriber id, starting with 0.
     * @param subscriberId subscriber id
     */
    public void setSubscriberId(int subscriberId) {
        // Must be called before start(), because the key names are derived from it only there.
        this.subscriberId = subscriberId;
    }

    /**
     * <P>Sets the operator.</P>
     * <P><B>Property: </B>operator</P>
     */
    public void setOperator(String operator) {
        this.operator = operator;
    }

    /**
     * <P>Sets the MCC.</P>
     * <P><B>Property: </B>MCC</P>
     */
    public void setMCC(String MCC) {
        this.mCC = MCC;
    }
    
    /**
     * <P>Sets the MNC.</P>
     * <P><B>Property: </B>MNC</P>
     */
    public void setMNC(String MNC) {
        this.mNC = MNC;
    }

    /**
     * <P>Sets the LAC.</P>
     * <P><B>Property: </B>LAC</P>
     */
    public void setLAC(String LAC) {
        this.lAC = LAC;
    }

    /**
     * <P>Sets the CID.</P>
     * <P><B>Property: </B>CID</P>
     */
    public void setCID(String CID) {
        this.cID = CID;
    }
    
    /**
     * <P>Sets the hiddenExtProperties.</P>
     * <P><B>Property: </B>hiddenExtProperties</P>
     */
    public void setHiddenExtProperties(boolean hidden) {
        // When true, initComponents leaves out the SIM checkbox and the signal and network panels.
        // Those controls still exist, still take the stored values and still answer getEventData.
        this.hiddenExtProperties = hidden;
    }
    
    /**
     * <P>Sets the roaming.</P>
     * <P><B>Property: </B>roaming</P>
     */
    public void setRoaming(boolean roaming) {
        this.roaming = roaming;
    }

    /**
     * <P>Sets the voiceCall.</P>
     * <P><B>Property: </B>voiceCall</P>
     */
    public void setVoiceCall(boolean voiceCall) {
        this.voiceCall = voiceCall;
    }

    /**
     * <P>Sets the noCoverage.</P>
     * <P><B>Property: </B>noCoverage</P>
     */
    public void setNoCoverage(boolean noCoverage) {
        this.noCoverage = noCoverage;
    }

    /**
     * <P>Sets the dBM.</P>
     * <P><B>Property: </B>dBM</P>
     */
    public void setDBM(int dBM) {
        this.dBM = dBM;
    }

    /**
     * <P>Sets the IMSI.</P>
     * <P><B>Property: </B>IMSI</P>
     */
    public void setIMSI(String IMSI) {
        this.iMSI = IMSI;
    }

    /**
     * <P>Sets the IMEI.</P>
     * <P><B>Property: </B>IMEI</P>
     */
    public void setIMEI(String IMEI) {
        this.iMEI = IMEI;
    }

    /**
     * <P>Sets the propertyChangeSupport.</P>
     * <P><B>Property: </B>propertyChangeSupport</P>
     */
    public void setPropertyChangeSupport(PropertyChangeSupport support) {
        // The same support may be given to several panels. IMEI edits in one are then relayed to
        // the others by propertyChange, which skips events this panel fired itself.
        propertyChangeSupport = support;
    }

    /**
     * <P>Sets the helpTopicsAction.</P>
     * <P><B>Property: </B>helpTopicsAction</P>
     */
    public void setHelpTopicsAction(Action action) {
        helpTopicsAction = action;
    }

    /**
     * <P>Sets the eventBridge.</P>
     * <P><B>Property: </B>eventBridge</P>
     */
    public void setEventBridge(EventManagerSpi bridge) {
        // May stay null, in which case notices are skipped. It is read only when a notice is sent,
        // so it can also be set after start().
        this.eventBridge = bridge;
    }
    
    /**
     * <P>Registers this panel with the given external event manager.</P>
     * <P><B>Property: </B>externalEventManager</P>
     */
    public void setExternalEventManager(ExternalEventManager eventManager) {
        // Registers at once and keeps no reference to the manager; getTitle instead uses the one
        // given to setParent.
        eventManager.register(this);
    }

    /**
     * Set the sensorProxyServer.
     *
     * @param sensorProxyServer SensorProxyServer
     */
    public void setSensorProxyServer(SensorProxyServer sensorProxyServer) {
        this.sensorProxyServer = sensorProxyServer;
    }

    /**
     * Set the URL of the network sensor to link the UI with.
     *
     * @param networkSensorURL String
     */
    public void setNetworkSensorURL(String networkSensorURL) {
        this.networkSensorURL = networkSensorURL;
    }

    /**
     * <P>Set the network channel name.</P>
     * <P><B>Property:</B> networkSensorChannelName</P>
     */
    public void setNetworkSensorChannelName(String networkSensorChannelName) {
        this.networkSensorChannelName = networkSensorChannelName;
    }

    /**
     * <P>Start the UI by finding any linked sensors.</P>
     */
    public void start() {
        // The sensor link is resolved before initComponents, because that method only attaches the
        // channel listener when networkSensorChannel is non-null. Without a proxy server, the
        // panel runs unlinked.
        if (sensorProxyServer != null) {
            SensorProxy[] sps = sensorProxyServer.getSensorProxy();

            if (sps != null) {
                for (SensorProxy sp : sps) {
                    Sensor sensor = sp.getSensorInfo();
                    String sensorUrl = sensor.getURL();

                    // Every proxy whose URL matches is checked, so a later match replaces an
                    // earlier result, even with null when the named channel is absent from it.
                    if (networkSensorURL != null && networkSensorURL.equals(sensorUrl)) {
                        // Linked to network sensor
                        networkSensorChannel = findChannel(sensor, networkSensorChannelName);
                    }
                }
            }
        }

        // Listen for IMEI changes made by other parties.
        propertyChangeSupport.addPropertyChangeListener(this);

        // Builds the controls from the stored property values, attaches their listeners and
        // applies the sensor's current level.
        initComponents();
    
        // Key names are built last, so getEventData calls that arrive before start() finishes can
        // match only the voice-call key.
        initJavacallEventName();

    }
    
    /**
     * <P>Listens to any IMEI change initiated by another party and relays the new value to the GUI.</P>
     */
    public void propertyChange(final PropertyChangeEvent evt) {
        // Events this panel fired carry it as their source and are dropped here. Other parties'
        // IMEI values are applied later on the event thread, because the event may come from any
        // thread.
        if (evt.getSource() != this && IMEI_UI_KEY.equals(evt.getPropertyName())) {
            // Update the imei field with the new value.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Equal text is left alone. Otherwise setText would fire this panel's own IMEI
                    // document listener, which would broadcast the same value again to every
                    // listener.
                    if (!imeiField.getText().equals((String) evt.getNewValue())) {
                        // Have to check to prevent cyclic update.
                        imeiField.setText((String) evt.getNewValue());
                    }
                }
            });
        }
    }

    /**
     * <P>Get the help topics action.</P>
     * <P><B>Property:</B> HelpTopicsAction</P>
     */
    public Action getHelpTopicsAction() {
        return helpTopicsAction;
    }
    
    /**
     * Suffixes each base name with subscriberId, so subscriber 2 gets NET_STATE2 and SIM2. The
     * voice-call key is not built here and is the same for every panel.
     */
    private void initJavacallEventName() {
        //generate the java call event name
        javacallEventInsertedSim = JAVACALL_INSERTED_SIM + subscriberId;
	javacallEventImsi = JAVACALL_EVENT_IMSI + subscriberId;
	javacallEventImei = JAVACALL_EVENT_IMEI + subscriberId;
	javacallEventMcc = JAVACALL_EVENT_MCC + subscriberId;
	javacallEventMnc = JAVACALL_EVENT_MNC + subscriberId;
	javacallEventLac = JAVACALL_EVENT_LAC + subscriberId;
	javacallEventCid = JAVACALL_EVENT_CID + subscriberId;
	javacallEventNetworkOperatorName = JAVACALL_EVENT_OPERATOR + subscriberId;
	javacallEventRoaming = JAVACALL_EVENT_ROAMING + subscriberId;
	javacallEventNetState = JAVACALL_EVENT_NETWORK_STATE + subscriberId;
	javacallEventNetSignal = JAVACALL_EVENT_NETWORK_SIGNAL + subscriberId;
    }

    /**
     * <P>Find the named channel in the given sensor.</P>
     */
    private PropertyAdapter<BigDecimal> findChannel(Sensor sensor, String channelName) {
        // Returns the value property of the first ChannelModel whose name matches, skipping
        // channels of any other type. A null channel list or a null name gives null, and so does
        // no match.
        Channel[] channels = sensor.getChannels();

        if (channels != null && channelName != null) {
            for (Channel channel : channels) {
                // Might want to use getId() instead.
                if (channel instanceof ChannelModel &&
                    channelName.equals(channel.getName())) {
                    // This is our channel.
                    ChannelModel model = (ChannelModel)channel;

                    return model.getValueProperty();
                }
            }
        }

        return null;
    }

    /**
     * <P>Enables and disables the controls according to the SIM and network state.</P>
     */
    private void updateControls() {
        // Enabled states cascade: a present SIM gates every field, coverage also gates the state
        // combo and the signal controls, and a CONNECTED state also gates roaming and voice call.
        boolean simContent = insertedSim.isSelected();
        
        operatorField.setEnabled(simContent);
        imsiField.setEnabled(simContent);
        imeiField.setEnabled(simContent);
        mccField.setEnabled(simContent);
        mncField.setEnabled(simContent);
        lacField.setEnabled(simContent);
        cidField.setEnabled(simContent);
        noCoverageCheckBox.setEnabled(simContent);
        
        boolean network = !noCoverageCheckBox.isSelected() && simContent;
        // If there is network, its state will decide roaming and voice call.
        networkStateCombo.setEnabled(network);
        dbmSlider.setEnabled(network);
        dbmSpinner.setEnabled(network);
        dbmLabel.setEnabled(network);
        // Forcing DISCONNECTED means a removed SIM or lost coverage also reads as not connected,
        // both in the check below and in getEventData's combo-based answers.
        if (!network) {
            // Force the network state when no network is available.
            networkStateCombo.setSelectedItem(NetworkState.DISCONNECTED);
        }

        boolean connected = NetworkState.CONNECTED.equals(networkStateCombo.getSelectedItem()) && simContent;
        roamingCheckBox.setEnabled(network && connected);
        voiceCallCheckBox.setEnabled(network && connected);
        // A voice call is cleared whenever the network is unusable. The bridge hears of it only if
        // a call was checked with a SIM present: checking no coverage during a call sends one
        // notice, and a later update with the box already clear sends none.
        if (!(network && connected) || !insertedSim.isSelected()) {
            boolean call = voiceCallCheckBox.isSelected() && simContent;
            voiceCallCheckBox.setSelected(false);
            
            if (call) {
                notifySystemValueChanged(BRIDGE_EVENT_VOICE_CALL);
            }
        }
    }


    /**
     * <P>Update the dbm value in the sensor.</P>
     */
    private void updateNetworkSensor() {
        // Writes only when a channel is linked, the value did not come from the channel listener,
        // and a SIM is present. Removing the SIM therefore leaves the channel at its last level.
        if (networkSensorChannel != null &&
            !networkSignalIsUpdating && insertedSim.isSelected()) {
            Integer level;
            
            if (noCoverageCheckBox.isSelected()) {
                // If no coverage is selected we set a signal level of 0.
                level = 0;
            } else {
                // Get signal level from spinner.
                level = getNetworkSignalLevel();
            }
            
            // Propagate the value to the sensor channel.
            sensorIsUpdating = true; // Lock until value is set.
            // Converter turns the Integer level into a BigDecimal for the channel; for example, 35
            // becomes 35. A value-change notice arriving during this call is ignored by the
            // listener in initComponents while the flag is set.
            networkSensorChannel.setValue((BigDecimal)Converter.defaultConvert(level, BigDecimal.class));
            sensorIsUpdating = false; // Unlock.
        }
    }
    
    /**
     * <P>Get the network signal level</P>
     */
    private Integer getNetworkSignalLevel() {
        // The spinner model holds Integer values from 0 to 100. A null value falls back to
        // DEFAULT_DBM, which is 50.
        Integer level = (Integer)dbmSpinner.getValue();

        if (level == null) {
            // Default value in case the spinner value is invalid.
            level = MobilePanel.DEFAULT_DBM;
        }
        
        return level;
    }

    /**
     * <P>Creates an IMEI field with mask in-place.</P>
     */
    static JFormattedTextField createImeiField() {
        JFormattedTextField imeiField;
        
        try {
            // The fixed IMEI mask is parsed inside ImeiField's constructor, which is why the
            // constructor declares ParseException; a failure here becomes an AssertionError.
            imeiField = new ImeiField();
        } catch (ParseException e) {
            // Should not happen.
            throw new AssertionError();
        }
        
        return imeiField;
    }
    
    /**
     * <P>Create a formatted text field, given the mask string and default value.</P>
     */
    static JFormattedTextField createFormattedTextField(String mask, String defaultValue, 
                                                        TextChangePreprocessor textChangePreprocessor,
                                                        ReplaceSelectionHandler replaceSelectionHandler) {
        MaskFormatter formatter;
        
        try {
            // The masks passed in are fixed strings, so an invalid one surfaces as an
            // AssertionError rather than a checked exception at each call site.
            formatter = new MaskFormatter(mask);
        } catch (ParseException e) {
            // Should not happen.
            throw new AssertionError();
        }
        
        return createFormattedTextField(formatter, defaultValue, textChangePreprocessor, replaceSelectionHandler);
    }
    
    /**
     * <P>Creates a formatted text field with an already created formatter.</P>
     */
    private static JFormattedTextField createFormattedTextField(JFormattedTextField.AbstractFormatter formatter,
                                                        String defaultValue, 
                                                        final TextChangePreprocessor textChangePreprocessor,
                                                        final ReplaceSelectionHandler replaceSelectionHandler) {
        JFormattedTextField result;

        // A subclass is needed only when there is a handler. Swing routes typed and pasted text
        // through replaceSelection, so each such insert passes through prepareReplaceContent
        // first.
        if (replaceSelectionHandler == null) {
            result = new JFormattedTextField(formatter);
        } else {
            result = new JFormattedTextField(formatter) {
                    public void replaceSelection(String replaceWith) {
                        super.replaceSelection(replaceSelectionHandler.prepareReplaceContent(replaceWith));
                    }
                };
        }
        
        // The default text is committed once, so getValue starts from a parsed value; a
        // ParseException leaves the value unset and is ignored.
        result.setText(defaultValue);
        try {
            result.commitEdit();
        } catch (ParseException e) {
        }
        
        // Attached after the first commit, so setting the default text neither schedules a commit
        // nor runs the preprocessor.
        setCommitOnEdit(result, textChangePreprocessor);

        return result;
    }
    
    /**
     * Creates the spinner for dbm.
     *
     * @return JSpinner
     */
    private JSpinner createDbmSpinner() {
        // Range 0 to 100, starting at 50 with step 1; the editor pattern "#" shows plain integers
        // without grouping.
        JSpinner result = new JSpinner(new SpinnerNumberModel(DEFAULT_DBM, MIN_DBM, MAX_DBM, 1));
        JSpinner.NumberEditor editor = new JSpinner.NumberEditor(result, "#");

        result.setEditor(editor);
        
        // Typed digits reach the spinner model, and through its change listener the slider and the
        // sensor, on each edit rather than on focus loss.
        setCommitOnEdit(editor.getTextField(), null);
        
        return result;
    }
    
    /**
     * <P>Set commit on edit (rather than focus loss).</P>
     * <P>The purpose of this code is to get the behaviour of standard text fields with
     * JFormattedTextFields.</P>
     */
    private static void setCommitOnEdit(final JFormattedTextField result, 
                                        final TextChangePreprocessor textChangePreprocessor) {
        // Every insert, remove or attribute change of the document schedules a commit, so getValue
        // and value listeners follow the typing.
        result.getDocument().addDocumentListener(new DocumentListener() {
                // Shared with the preprocessor. While it is false, document events schedule
                // nothing, which lets ImeiTextChangePreprocessor rewrite the check digit without
                // running itself again.
                private AtomicBoolean commitValue1 = new AtomicBoolean(true);

                private void commitValue() {
                    if (!commitValue1.get()) {
                        return;
                    }
                    
                    // The preprocessor runs on each event before the commit is queued. Anything it
                    // queues runs ahead of that commit, so the commit sees its result.
                    if (textChangePreprocessor != null) {
                        textChangePreprocessor.preprocess(commitValue1);
                    }

                    // Trigger a commit of the value.
                    SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                try {
                                    // commitEdit is deferred because a document must not be
                                    // changed inside its own listener notification, and committing
                                    // can reformat the text. The caret is saved and restored
                                    // because that reformat can move it. A text that fails to
                                    // parse keeps the previous value.
                                    int caretPosition = result.getCaretPosition();
                                    result.commitEdit();
                                    result.setCaretPosition(caretPosition);
                                } catch (ParseException e) {
                                }
                            }
                        });
                }
                
                public void removeUpdate(DocumentEvent e) {
                    commitValue();
                }

                public void insertUpdate(DocumentEvent e) {
                    commitValue();
                }

                public void changedUpdate(DocumentEvent e) {
                    commitValue();
                }
            });
    }

    /**
     * <P>Convert strings to a keyed ui part.</P>
     */
    static String getUiString(String... key) {
        // Joins the segments with dots, so (MOBILE, NETWORK, INFO, ROAMING) gives
        // MOBILE.NETWORK.INFO.ROAMING, then looks that key up in ToolkitResources.
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < key.length; i++) {
            if (i > 0) {
                buf.append(".");
            }
            buf.append(key[i]);
        }
        
        return ToolkitResources.getString(buf.toString());
    }
    
    /**
     * <P>Convert strings to a keyed ui part.</P>
     */
    static String formatUiString(String arg, String... key) {
        // Builds the key the same way as getUiString, then hands it to ToolkitResources.format
        // together with arg.
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < key.length; i++) {
            if (i > 0) {
                buf.append(".");
            }
            buf.append(key[i]);
        }
       
        return ToolkitResources.format(buf.toString(), arg);
    }
    
    public void setParent(ExternalEventManager parent) {
        // Must be set before getTitle is called, because getTitle asks it how many panels of this
        // class are registered.
        this.parent = parent;
    }
    
    //EventGenUI interface
    public String getTitle() {
        // Passes the one-based subscriber number, so subscriber 1 gives "2". The key is
        // MOBILE.MULTI when more than one panel of this class is registered, and MOBILE.SINGLE
        // otherwise.
        return formatUiString(""+(subscriberId+1), MOBILE_UI_KEY, parent.getEventGenUI(getClass()).size() > 1 ? MULTI_UI_KEY : SINGLE_UI_KEY);

    }
    public JPanel getGUI() {
        // Returns the panel itself, which holds controls only after start() has built them.
        return this;
    }
    /**
     * <P>Set the APIs for the corresponding GUI.</P>
     * @param apiName String containing a list of comma separated strings.
     */
    public void setAPIName(String apiName) {
        // StringUtils splits the comma-separated text, and the list is copied into a new array of
        // the same size.
        List<String> list = StringUtils.parseList(apiName);

        this.apiName = list.toArray(new String[list.size()]);
    }
    
    /** 
     * <P>Get the APIs for the corresponding GUI.</P>
     * 
     * @return APIs for the corresponding GUI
     */
    public String[] getAPIName() {
        return apiName;
    }

    /**
     * <P>Builds the UI. Called from start().</P>
     */
    private void initComponents() {
        // contentPanel rows are: 0 SIM checkbox, 1 IMSI, 2 IMEI, 3 signal panel, 4 network panel,
        // 5 vertical glue taking the spare height, then the help button. Rows 0, 3 and 4 are left
        // out when hiddenExtProperties is set.
        setLayout(new BorderLayout());

        JPanel contentPanel = new JPanel(new GridBagLayout());
        add(new JScrollPane(contentPanel), BorderLayout.CENTER);
        
        JLabel imsiLabel = new JLabel(getUiString(MOBILE_UI_KEY, IMSI_UI_KEY));
        imsiLabel.setLabelFor(imsiField);
        imsiField.getAccessibleContext().setAccessibleName(getUiString(MOBILE_UI_KEY, IMSI_UI_KEY));
        contentPanel.add(imsiLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                           GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        contentPanel.add(imsiField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                           GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));


        // Set before the SIM-state listener is attached further down, so the initial IMSI is not
        // reported as a SIM insertion.
        imsiField.setText(iMSI);
        
        JLabel imeiLabel = new  JLabel(getUiString(MOBILE_UI_KEY, IMEI_UI_KEY));
        imeiLabel.setLabelFor(imeiField);
        imeiField.getAccessibleContext().setAccessibleName(getUiString(MOBILE_UI_KEY, IMEI_UI_KEY));
        contentPanel.add(imeiLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                           GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        // Set before the IMEI document listener is added, so the stored value is not broadcast as
        // a change.
        imeiField.setText(iMEI);

        DocumentListener listener = new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                    fireEvent();
                }

                public void insertUpdate(DocumentEvent e) {
                    fireEvent();
                }

                public void removeUpdate(DocumentEvent e) {
                    fireEvent();
                }

                private void fireEvent() {
                    // Deferred so the text read is the document's state after the whole edit, not
                    // a mid-edit state.
                    SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // The old value is passed as null, so PropertyChangeSupport never
                                // drops the event as unchanged; every edit reaches the listeners.
                                propertyChangeSupport.firePropertyChange(new PropertyChangeEvent(MobilePanel.this, 
                                                                        IMEI_UI_KEY, null, imeiField.getText()));
                            }
                        });
                }
            };
        imeiField.getDocument().addDocumentListener(listener);

        // Set before the SIM-state listener below is attached, for the same reason as the IMSI.
        operatorField.setText(operator);
        
        contentPanel.add(imeiField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                           GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    
        // Any edit of the IMSI or operator text reports SIM_INSERTED for this subscriber, whatever
        // the SIM checkbox shows.
        DocumentListener simStateListener = new  DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                    simRemovedInserted();
                }

                public void insertUpdate(DocumentEvent e) {
                    simRemovedInserted();
                }

                public void removeUpdate(DocumentEvent e) {
                    simRemovedInserted();
                }

                private void simRemovedInserted() {
                    notifySimStateChanged(subscriberId, SIM_INSERTED);
                }
            };
        imsiField.getDocument().addDocumentListener(simStateListener);
        operatorField.getDocument().addDocumentListener(simStateListener);
        
        
        // The spinner's own text field, used by the slider's mouse and change listeners below.
        final JFormattedTextField dbmEditorField = ((JSpinner.NumberEditor)dbmSpinner.getEditor()).getTextField(); 

        // A coverage change first recomputes enabled states, which may force DISCONNECTED and
        // clear a call, then sends level 0 or the spinner level to the sensor.
        noCoverageCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    updateControls();
                    updateNetworkSensor();
                }
            });
        
        // Enabled states and the sensor are updated before the bridge notice; the notice reports
        // SIM_INSERTED or SIM_REMOVED from the new checkbox state.
        insertedSim.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    updateControls();
                    updateNetworkSensor();
                    notifySimStateChanged(subscriberId, insertedSim.isSelected() ? SIM_INSERTED : SIM_REMOVED);
                }
            });

        // The slider takes no focus. Pressing it moves focus to the spinner's text field, so later
        // keyboard edits land there.
        dbmSlider.setFocusable(false);
        dbmSlider.setPaintLabels(true);
        dbmSlider.setPaintTicks(true);
        dbmSlider.setMajorTickSpacing(10);
        dbmSlider.setMinorTickSpacing(1);
        
        dbmSlider.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent evt) {
                    dbmEditorField.requestFocus();
                    updateControls();
                    updateNetworkSensor();
                }
            });

        // Add listener to network sensor.
        if (networkSensorChannel != null) {
            // Reads the channel's value instead of the event, which is why it can be called with
            // null below. A level of 0 selects no coverage and leaves the slider and spinner as
            // they were; a level of 35 clears no coverage and moves both to 35.
            PropertyChangeListener listener1 = new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        // Update UI with new value.
                        if (sensorIsUpdating) {
                            // Prevent looping.
                            return;
                        }

                        // intValue() is called on the result below, so the channel must hold a
                        // value whenever this listener runs.
                        Integer value = (Integer)Converter.defaultConvert(networkSensorChannel.getValue(),
                                                                          Integer.class);

                        // While the flag is set, the slider and spinner listeners still run, but
                        // their calls to updateNetworkSensor do nothing, so the level is not
                        // written back to the channel.
                        networkSignalIsUpdating = true;
                        // A level of 0 means no coverage.
                        noCoverageCheckBox.setSelected(value.intValue() == 0);
                        // If signal level > 0, update slider/spinner.
                        if (value.intValue() != 0) {
                            dbmSlider.setValue(value);
                            dbmSpinner.setValue(value);
                        }
                        networkSignalIsUpdating = false;
                        
                        // setSelected fires no action event, so the no-coverage action listener
                        // does not run; updateControls is called directly to apply the new
                        // coverage state.
                        updateControls(); // Update the whole GUI (sets states correctly.)
                    }
                };
            
            // Registered before the first manual call below, which loads the channel's current
            // value into the controls.
            networkSensorChannel.addValueChangeListener(listener1);
            
            // Call to initialise values.
            listener1.propertyChange(null);
        }
        
        // Setting the editor field's value makes the spinner editor store it in the model, whose
        // change listener sets the slider to the same value. JSlider fires nothing for an
        // unchanged value, which ends the loop.
        dbmSlider.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent event) {
                    dbmEditorField.setValue(dbmSlider.getValue());
                    updateNetworkSensor();
                }
            });
        
        // Both sides push the level to the sensor, so one user change may write the same level to
        // the channel twice.
        dbmSpinner.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent event) {
                    dbmSlider.setValue((Integer)dbmSpinner.getValue());
                    updateNetworkSensor();
                }
            });
        
        
        JPanel dbmPanel = new JPanel(new GridBagLayout());
        dbmPanel.add(dbmSpinner, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
                                                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        dbmPanel.add(dbmLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 
                                                       GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        
        
        // Network panel
        JPanel networkPanel = new JPanel(new GridBagLayout());
        networkPanel.setBorder(BorderFactory.createTitledBorder(getUiString(MOBILE_UI_KEY, NETWORK_UI_KEY, INFO_UI_KEY)));

        // Selected before the combo's listener is added, so this does not run updateControls; the
        // call at the end of this method applies the state.
        networkStateCombo.setSelectedItem(DEFAULT_NETWORK_STATE);
        networkStateCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    updateControls();
                }
            });
        
        // Each toggle, on or off, sends the same system event code.
        voiceCallCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // send voice call value changed event.
                notifySystemValueChanged(BRIDGE_EVENT_VOICE_CALL);
            }
        });
        
        // The stored properties are applied after the listeners are attached. setSelected fires no
        // action events, so restoring voice call sends no bridge notice.
        roamingCheckBox.setSelected(roaming);
        voiceCallCheckBox.setSelected(voiceCall);
        
        mccField.setText(mCC);

        mncField.setText(mNC);
        
        lacField.setText(lAC);
        
        cidField.setText(cID);
        
        noCoverageCheckBox.setSelected(noCoverage);
        
        // Because the spinner listener is attached, a dBM that differs from the spinner's current
        // value moves the slider. With a linked channel and a SIM present, it also overwrites the
        // sensor level loaded above.
        dbmSpinner.setValue(dBM);
        
        contentPanel.add(Box.createVerticalGlue(), new GridBagConstraints(0, 5, 2, 1, 0.0, 1.0, GridBagConstraints.WEST,
                                                                          GridBagConstraints.VERTICAL, new Insets(5, 0, 0, 0), 0, 0));

        // The hidden layout shows only IMSI, IMEI and help. The other controls are still created,
        // updated and read by getEventData.
        if (hiddenExtProperties != true) {
        	contentPanel.add(insertedSim, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                           GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

            contentPanel.add(networkPanel, new GridBagConstraints(0, 4, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                              GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
            networkPanel.add(new JLabel(getUiString(MOBILE_UI_KEY, NETWORK_UI_KEY, INFO_UI_KEY, OPERATOR_UI_KEY)),
                             new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            // Spans columns 1 to 4, under the state combo, roaming, voice call and the horizontal
            // glue in the next row.
            networkPanel.add(operatorField, new GridBagConstraints(1, 0, 4, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                                 GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

            networkPanel.add(new JLabel(getUiString(MOBILE_UI_KEY, NETWORK_UI_KEY, INFO_UI_KEY, STATE_UI_KEY)),
                             new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            networkPanel.add(networkStateCombo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                                     GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            networkPanel.add(roamingCheckBox, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                                     GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
            networkPanel.add(voiceCallCheckBox, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                                     GridBagConstraints.NONE, new Insets(5, 10, 0, 5), 0, 0));
            // Takes the spare width in row 1, so the state combo and the two checkboxes stay
            // packed to the left.
            networkPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(4, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                                              GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

            networkPanel.add(new JLabel(getUiString(MOBILE_UI_KEY, NETWORK_UI_KEY, INFO_UI_KEY, MCC_UI_KEY)),
                             new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

            networkPanel.add(mccField, new GridBagConstraints(1, 2, 4, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                             GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

            networkPanel.add(new JLabel(getUiString(MOBILE_UI_KEY, NETWORK_UI_KEY, INFO_UI_KEY, MNC_UI_KEY)),
                             new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            networkPanel.add(mncField, new GridBagConstraints(1, 3, 4, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                             GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

            networkPanel.add(new JLabel(getUiString(MOBILE_UI_KEY, NETWORK_UI_KEY, INFO_UI_KEY, LAC_UI_KEY)),
                             new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            networkPanel.add(lacField, new GridBagConstraints(1, 4, 4, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                              GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

            networkPanel.add(new JLabel(getUiString(MOBILE_UI_KEY, NETWORK_UI_KEY, INFO_UI_KEY, CID_UI_KEY)),
                             new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
            networkPanel.add(cidField, new GridBagConstraints(1, 5, 4, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                              GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
            
            // Signal panel
            JPanel signalPanel = new JPanel(new GridBagLayout());
            signalPanel.setBorder(BorderFactory.createTitledBorder(getUiString(MOBILE_UI_KEY, NETWORK_UI_KEY, SIGNAL_UI_KEY)));
            contentPanel.add(signalPanel, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                                 GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
            signalPanel.add(noCoverageCheckBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                                                                      GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
            signalPanel.add(dbmSlider, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                              GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
            signalPanel.add(dbmPanel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
                                                             new Insets(0, 5, 5, 5), 0, 0));
            
        }        

        // Help button        
        final StringBuilder buf = new StringBuilder();
        buf.append(MOBILE_UI_KEY);
        buf.append(".");
        buf.append(HELP_UI_KEY);
        // The help text comes from the key MOBILE.HELP and goes through setLocalizedText rather
        // than setText.
        ToolkitResources.setLocalizedText(helpButton, ToolkitResources.getString(buf.toString()));
        helpButton.setToolTipText(getUiString(MOBILE_UI_KEY, HELP_TOOLTIP_UI_KEY));
        // helpTopicsAction must be set before start(), because it is added as the button's
        // listener only here.
        helpButton.addActionListener(helpTopicsAction);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.LAST_LINE_END;
        gbc.insets = new Insets(5,5,5,5);
        contentPanel.add(helpButton, gbc);
        
        // Update panel.
        updateControls();
    }

    /**
     * Notify the event bridge to fire the sim changed event.
     *
     * @param subscriberId int
     * @param code int
     */
    private void notifySimStateChanged(final int subscriberId, final int code) {
        // Each notice runs on a new thread, so the bridge call does not hold the event thread. As
        // a result, separate notices can reach the bridge in any order.
        if (eventBridge != null) {
            new Thread(new Runnable() {
                    public void run() {
                        LOGGER.debug("Notify of sim state change");
                        eventBridge.injectSubscriberEvent(subscriberId, code);
                    }
                }, "Notify Sim State Change Thread").start();
        }
    }
    
    /**
     * Notify the event bridge of a changed value.
     *
     * @param code int
     */
    private void notifySystemValueChanged(final int code) {
        // The code is captured when the notice is created. As with SIM notices, the threads are
        // not ordered relative to each other.
        if (eventBridge != null) {
            new Thread(new Runnable() {
                    public void run() {
                        LOGGER.debug("Notify of value change with code " + code);
                        eventBridge.injectSystemEvent(code);
                    }
                }, "Notify Value Change Thread").start();
        }
    }
    
    public String getEventData(String javacall) {
        // Matches the requested key against the per-subscriber names. An unknown key returns null,
        // and so does any key other than voice call before start().
        if (javacall == null) {
            return null;
        }

        String result = null;

        if (javacall.equals(javacallEventImsi)) {
            // getValue is the last committed value; text that has not parsed since leaves the
            // earlier value in place.
            result = (String)imsiField.getValue();
        } else if (javacall.equals(javacallEventInsertedSim)) {
            // Reported as "true" or "false" under the key SIM plus the subscriber id.
            result = Boolean.toString(insertedSim.isSelected());
        } else if (javacall.equals(javacallEventImei)) {
            // ImeiField's formatter leaves out literal characters, so a full value is the 15
            // digits without dashes, such as 490154203237518.
            result = (String)imeiField.getValue();
        } else if (javacall.equals(javacallEventMcc)) {
            result = (String)mccField.getValue();
        } else if (javacall.equals(javacallEventMnc)) {
            result = (String)mncField.getValue();
        } else if (javacall.equals(javacallEventLac)) {
            result = (String)lacField.getValue();
        } else if (javacall.equals(javacallEventCid)) {
            result = (String)cidField.getValue();
        } else if (javacall.equals(javacallEventNetworkOperatorName)) {
            // The operator field is a plain text field, so its current text is reported as it is,
            // with no commit step.
            result = (String)operatorField.getText();
        } else if (javacall.equals(JAVACALL_SYSTEM_PREFIX + JAVACALL_EVENT_VOICECALL)) {
            // NetCheck: No coverage -> false, otherwise check state
            result = Boolean.toString(!noCoverageCheckBox.isSelected() &&
                                      NetworkState.CONNECTED.equals(networkStateCombo.getSelectedItem()) ?
                                      voiceCallCheckBox.isSelected() : false);
        } else if (javacall.equals(javacallEventRoaming)) {
            // NetCheck: No coverage -> null, otherwise check state
            result = !noCoverageCheckBox.isSelected() && NetworkState.CONNECTED.equals(networkStateCombo.getSelectedItem()) ?
                     Boolean.toString(roamingCheckBox.isSelected()) : null;
        } else if (javacall.equals(javacallEventNetState)) {
            // The network state depends on:
            // -If check box for no coverage is checked => DISCONNECTED.
            // -else use combo box value, falling back to the default state.
            NetworkState state;
            
            if (noCoverageCheckBox.isSelected()) {
                state = NetworkState.DISCONNECTED;
            } else {
                try {
                    // Falls back to DEFAULT_NETWORK_STATE when the selected item is null or not a
                    // NetworkState.
                    state = (NetworkState)networkStateCombo.getSelectedItem();
                } catch (ClassCastException e) {
                    state = null;
                }
                if (state == null) {
                    state = DEFAULT_NETWORK_STATE;
                }
            }
            
            // name() gives the enum constant, such as CONNECTED, not the localized text shown in
            // the combo.
            result = state.name();
        } else if (javacall.equals(javacallEventNetSignal)) {
            // The network signal level could be:
            // -If check box for no coverage is checked => return null
            // -else read from spin box value
            result = noCoverageCheckBox.isSelected() ? null : getNetworkSignalLevel().toString();
        }
        
        // Logs every non-null answer. A null answer is logged only when the key is the bare
        // NET_SIGNAL name with no subscriber suffix.
        if (result != null || javacall.equals(JAVACALL_EVENT_NETWORK_SIGNAL)) {
            LOGGER.debug("Requested " + javacall + ", returning " + result);
        }
        
        return result;
    }
    
    /**
     * <P>ImeiField class. Implements the custom mask for IMEI, which has a
     * checksum, that is automatically updated when pressing any key.</P>
     *
     */
    private static class ImeiField extends JFormattedTextField {
        /**
         * Intercepts typing at the check digit position; the check itself lives in
         * ImeiReplaceSelectionHandler.
         */
        private ReplaceSelectionHandler replaceSelectionHandler = new ImeiReplaceSelectionHandler(this);
        
        public ImeiField() throws ParseException {
            // Fifteen digit slots in groups of 2, 6, 6 and 1 with dashes, so the full text is 18
            // characters long; the last slot holds the check digit that the preprocessor
            // maintains.
            super(new MaskFormatter("##-######-######-#"));
            ((MaskFormatter)getFormatter()).setValueContainsLiteralCharacters(false);
            // Empty text is committed once as the starting value, and a parse failure leaves the
            // value unset.
            setText("");
            try {
                commitEdit();
            } catch (ParseException e) {
            }
            
            // The preprocessor recomputes the check digit on every document change, ahead of the
            // commit that follows it.
            MobilePanel.setCommitOnEdit(this, new ImeiTextChangePreprocessor(this));
        }
        
        public void replaceSelection(String replaceWith) {
            super.replaceSelection(replaceSelectionHandler.prepareReplaceContent(replaceWith));
        }
    }
    
    /**
     * <P>Prevents replacing the last character during edit (in order to allow adding a checksum digit).</P>
     */
    private static class ImeiReplaceSelectionHandler implements ReplaceSelectionHandler {
        private JFormattedTextField textField;
        
        ImeiReplaceSelectionHandler(JFormattedTextField textField) {
            this.textField = textField;
        }
        
        /**
         * If both ends of the selection sit at or past the last character, the user is typing over
         * the check digit slot.
         */
        public String prepareReplaceContent(String replaceWith) {
            String imei = textField.getText();
            Caret caret = textField.getCaret();
            
            // For the 18-character masked text, positions 17 and later qualify, for example a
            // caret at 17 with no selection. The letter returned does not fit a digit-only # slot,
            // so the typed digit does not replace the computed one.
            if (imei != null && imei.length() > 0 && 
                caret.getDot() >= imei.length() - 1 &&
                caret.getMark() >= imei.length() - 1) {
                // Editing the last (checksum) character: replace with "a" instead of the typed text.
                return "a";
            }

            return replaceWith;
        }
    }
    
    /**
     * <P>Preprocessor that updates the checksum character on IMEI.</P>
     */
    private static class ImeiTextChangePreprocessor implements TextChangePreprocessor {
        private JFormattedTextField textField;
        
        private ImeiTextChangePreprocessor(JFormattedTextField textField) {
            this.textField = textField;
        }
        
        public void preprocess(AtomicBoolean commitValue) {
            String imei = textField.getText();
            final int digit15;
            int group = 0;
            int sum = 0;
            
            // Empty text has nothing to check, and nothing is queued.
            if (imei.length() == 0) {
                return;
            }
            
            // Walks every character except the last and skips dashes. group counts digits, so the
            // 2nd, 4th and later even-numbered digits are doubled, and a two-digit product is
            // reduced to its digit sum: 7 doubles to 14 and adds 1 + 4 = 5.
            for (int i = 0; i < imei.length() - 1; ++i) {
                int value;
                char ch = imei.charAt(i);
                
                if (ch == '-') {
                    continue;
                }
                try {
                    // Any other non-digit, such as an unfilled mask slot, aborts the sum with -1.
                    value = Integer.valueOf("" + ch);
                } catch (NumberFormatException e) {
                    // Something is wrong...
                    sum = -1;
                    break;
                }
                
                if (group % 2 != 0) {
                    value *= 2;
                    value = value / 10 + value % 10;
                }
                sum += value;
                
                ++group;
            }
            
            // For the digits 49015420323751, the sum is 52, so the check digit is (10 - 2) % 10 =
            // 8, giving 490154203237518. A sum of 50 gives 0, not 10.
            if (sum < 0) {
                digit15 = -1;
            } else {
                // Luhn check digit, always a single digit.
                digit15 = (10 - (sum % 10)) % 10;
            }
            
            // Replace the last character later; commits are suspended while doing so.
            SwingUtilities.invokeLater(new Runnable() {
                    // This runnable is queued before the commit that setCommitOnEdit queues after
                    // preprocess returns, so the rewrite happens first and that commit picks up
                    // the new digit. Clearing the flag keeps the remove or replace below from
                    // running the preprocessor again.
                    public void run() {
                        commitValue.set(false);
                        int caretPosition = textField.getCaretPosition();
                        
                        try {
                            AbstractDocument doc = (AbstractDocument)textField.getDocument();
                            
                            // imei is the text captured when the change was made, so the rewrite
                            // targets that text's last position.
                            if (digit15 < 0) {
                                // Remove the last character, since we are unable to calculate a checksum.
                                doc.remove(imei.length() - 1, 1);
                            } else {
                                // Valid checksum. Replace last character with checksum.
                                doc.replace(imei.length() - 1, 1, "" + digit15, null);
                            }
                        } catch (BadLocationException e) {
                            // Should not happen.
                        }
                        // The caret is restored because changing the last character can move it.
                        // The rewrite's own document events scheduled nothing while the flag was
                        // false.
                        textField.setCaretPosition(caretPosition);
                        commitValue.set(true);
                    }
                });
        }
    }
    
    
    /**
     * <P>Preprocess the document field when something changes.</P>
     */
    interface TextChangePreprocessor {
        /**
         * <P>Perform preprocessing of a change in a document.</P>
         * 
         * @param commitValue If true after call to this method, the value will be committed (default behavior).
         *          If you want to commit the value later (or have some complex logic for controlling when to commit)
         *          you can set it here.
         */
        public void preprocess(AtomicBoolean commitValue);
    }
    
    /**
     * <P>Implements some kind of logic for replacing text in a document.</P>
     */
    interface ReplaceSelectionHandler {
        /**
         * <P>Prepare the replace text.</P>
         * @param replaceWith Current replace text.
         *
         * @return Text that shall replace the old one.
         */
        public String prepareReplaceContent(String replaceWith);
    }

    /**
     * <P>Property change support with its own source object, for use with setPropertyChangeSupport.</P>
     */
    public static class MobilePropertyChangeSupport extends PropertyChangeSupport {
        public MobilePropertyChangeSupport() {
            // A fresh Object as the source ties this support to no panel, so one instance can
            // serve several; each panel fires its events with itself as the source.
            super(new Object());
        }
    }
    
    /**
     * <P>Network states.</P>
     */
    private enum NetworkState {
        /**
         * <P>The phone is connecting to the network.</P>
         */
        CONNECTING,

        /**
         * <P>The phone is connected to the network.
         */
        CONNECTED,

        /**
         * <P>The phone is in process of disconnecting from the network.</P>
         */
        DISCONNECTING,

        /**
         * <P>The phone is not connected to the network.</P>
         */
        DISCONNECTED,
        ;

        /**
         * <P>Get a string representation of this network state.</P>
         */
        public String toString() {
            // Display text comes from the key MOBILE.NETWORK.INFO.STATE plus the constant's name,
            // such as MOBILE.NETWORK.INFO.STATE.CONNECTED. getEventData uses name() instead.
            return MobilePanel.getUiString(MOBILE_UI_KEY, NETWORK_UI_KEY, INFO_UI_KEY,
                                          STATE_UI_KEY, name());
        }
    }
}
