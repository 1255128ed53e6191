/*
 * Builds a Swing panel that loads a script file for a sensor model and plays, pauses or stops it,
 * with progress shown on a display-only slider. The outer panel labels its components from a
 * string map and lays them out in three grid rows. bind then creates a Controller around a
 * ScriptLoader and hands it the browse button, file name field and slider. The Controller keeps a
 * State value that decides which controls are enabled. It recomputes that state on the event
 * dispatch thread whenever the file name text or the current ScriptPlayer reports a change.
 * Loading runs on a separate thread, and the result is passed back to the event thread.
 */
package com.sun.kvem.sensor.impl;

import com.sun.kvem.beansbinding.Binding;
import com.sun.kvem.beansbinding.PropertyWrapper;
import com.sun.kvem.beansbinding.adapters.JSliderAdapter;
import com.sun.kvem.beansbinding.adapters.JTextComponentAdapter;
import com.sun.kvem.sensor.model.SensorModel;
import com.sun.kvem.sensor.util.ScriptFailureListener;
import com.sun.kvem.sensor.util.ScriptLoader;
import com.sun.kvem.sensor.util.ScriptPlayer;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

class ScriptPlayerPanel extends JPanel {

    /**
     * Text for the error dialog shown when loading a script returns null, read from the "failure"
     * key.
     */
    private final String ERROR_MSG;
    private JPanel insidePanel = new JPanel();
    private JLabel fileNameLabel = new JLabel();
    private JTextField fileNameTextField = new JTextField();
    private JButton browseButton = new JButton();
    private JSlider progressSlider = new JSlider();
    private JButton startButton = new JButton();
    private JButton pauseButton = new JButton();
    private JButton stopButton = new JButton();

    /**
     * Created only in bind, and the three button listeners call into it, so bind must run before
     * any of them fire.
     */
    private Controller controller;

    /**
     * Labels come from the keys start, pause, stop, fileName, browse and failure; a missing key
     * leaves that text null.
     */
    public ScriptPlayerPanel(Map<String, String> strings) {
        setupComponents(strings);
        layoutComponents();
        ERROR_MSG = strings.get("failure");
    }
    
    private void setupComponents(Map<String, String> strings) {
        startButton.setText(strings.get("start"));
        pauseButton.setText(strings.get("pause"));
        stopButton.setText(strings.get("stop"));
        fileNameLabel.setText(strings.get("fileName"));
        browseButton.setText(strings.get("browse"));

        // The slider only displays progress, so it starts at zero and disabled; bindTimeSlider
        // later drives its value from the loaded script.
        progressSlider.setValue(0);
        progressSlider.setEnabled(false);

    }

    private void layoutComponents() {
        setLayout(new BorderLayout());

        insidePanel.setLayout(new GridBagLayout());
        add(insidePanel, BorderLayout.NORTH);

        // Place components.
        GridBagConstraints c = new GridBagConstraints();

        // Row 0 holds the label, the text field and the browse button; RELATIVE places each one
        // after the previous, and only the text field gets weightx 1.0, so it takes all extra
        // width.
        c.insets = new Insets(5, 5, 5, 5);
        c.gridx = GridBagConstraints.RELATIVE;
        c.gridy = 0;
        insidePanel.add(fileNameLabel, c);
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        insidePanel.add(fileNameTextField, c);
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        insidePanel.add(browseButton, c);

        // Row 1: the slider spans the whole row through REMAINDER.
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        insidePanel.add(progressSlider, c);

        // Row 2: gridwidth is reset to 1 so the buttons do not inherit the slider's REMAINDER span
        // and sit side by side.
        c.gridx = GridBagConstraints.RELATIVE;
        c.gridy = 2;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        startButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                controller.performStartAction();
            }
        });
        insidePanel.add(startButton, c);

        pauseButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                controller.performPauseAction();
            }
        });
        insidePanel.add(pauseButton, c);

        stopButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                controller.performStopAction();
            }
        });
        insidePanel.add(stopButton, c);

        // Pinning the preferred size to the minimum stops a long path from widening the panel; the
        // field's width then comes from its weightx share.
        fileNameTextField.setPreferredSize(fileNameTextField.getMinimumSize());
    }

    /**
     * Order matters: setFileNameTextField calls setState, which enables or disables browseButton,
     * so the browse button must be set first. setState asserts the event thread, so bind is
     * expected to run there.
     */
    public void bind(SensorModel model) {
        controller = new Controller(new ScriptLoader(model));
        controller.setFileBrowseButon(browseButton);
        controller.setFileNameTextField(fileNameTextField);
        controller.setTimeSlider(progressSlider);

        insidePanel.invalidate();
        invalidate();
    }

    private static enum State {

        NO_SCRIPT_NAME, READY_TO_PLAY, PREPARE_SCRIPT, PLAYING, PAUSED,;
    }

    class Controller implements ScriptFailureListener, PropertyChangeListener {

        private final ScriptLoader scriptLoader;
        /**
         * Null until setFileNameTextField, so the first setState call always applies its button
         * settings.
         */
        private State state;
        private ScriptPlayer scriptPlayer;
        private JTextComponentAdapter textComponentAdapter;
        private JTextComponent fileNameTextField;
        private JButton browseButton;
        private JSlider progressSlider;
        private Binding<Integer, Integer> timeSliderBinding;

        public Controller(ScriptLoader scriptLoader) {
            this.scriptLoader = scriptLoader;
        }

        public void setTimeSlider(JSlider progressSlider) {
            this.progressSlider = progressSlider;
        }

        public void setFileBrowseButon(JButton browseButton) {
            this.browseButton = browseButton;
            this.browseButton.addActionListener(new SelectFileActionListener());
        }

        /**
         * The initial state follows the current text: a blank or whitespace-only name gives
         * NO_SCRIPT_NAME. A previous adapter stops notifying this controller, and the new adapter
         * is attached only after the state is set.
         */
        public synchronized void setFileNameTextField(JTextComponent fileNameTextField) {
            if (this.fileNameTextField == fileNameTextField) {
                return;
            }

            if (textComponentAdapter != null) {
                textComponentAdapter.removePropertyChangeListener(this);
            }

            this.fileNameTextField = fileNameTextField;

            if ("".equals(fileNameTextField.getText().trim())) {
                setState(State.NO_SCRIPT_NAME);
            } else {
                setState(State.READY_TO_PLAY);
            }

            textComponentAdapter = new JTextComponentAdapter(fileNameTextField, "text");
            textComponentAdapter.addPropertyChangeListener(this);
        }

        /**
         * Only events from the current player or the current text adapter count, so a player that
         * has already been replaced is ignored. The update always runs on the event thread,
         * directly if already there.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            final Runnable r = new Runnable() {

                public void run() {
                    updateControllerState();
                }
            };

            if (scriptPlayer == evt.getSource()
                    || textComponentAdapter == evt.getSource()) {
                if (SwingUtilities.isEventDispatchThread()) {
                    r.run();
                } else {
                    SwingUtilities.invokeLater(r);
                }
            }
        }

        /**
         * The text first picks NO_SCRIPT_NAME or READY_TO_PLAY, then the player's flags override
         * it. For example, with text "a.xml" and a paused player, the state becomes READY_TO_PLAY
         * and then PAUSED. A finished player is detached and the state is READY_TO_PLAY even if
         * the text is blank.
         */
        private synchronized void updateControllerState() {
            if ("".equals(textComponentAdapter.getText().trim())) {
                setState(State.NO_SCRIPT_NAME);
            } else {
                setState(State.READY_TO_PLAY);
            }

            if (scriptPlayer != null) {
                if (scriptPlayer.isFinished()) {
                    setScriptPlayer(null);
                    setState(State.READY_TO_PLAY);
                } else if (scriptPlayer.isPlaying()) {
                    setState(State.PLAYING);
                } else if (scriptPlayer.isPaused()) {
                    setState(State.PAUSED);
                }
            }
        }

        /**
         * Repeating the current state is a no-op. Each case sets all five controls, so the enabled
         * flags depend only on the new state.
         */
        private synchronized void setState(State state) {
            assert SwingUtilities.isEventDispatchThread();

            if (this.state == state) {
                return;
            }

            this.state = state;

            switch (state) {
                case PREPARE_SCRIPT:
                    startButton.setEnabled(false);
                    pauseButton.setEnabled(false);
                    stopButton.setEnabled(false);
                    fileNameTextField.setEnabled(false);
                    browseButton.setEnabled(false);
                    break;
                case NO_SCRIPT_NAME:
                    startButton.setEnabled(false);
                    pauseButton.setEnabled(false);
                    stopButton.setEnabled(false);
                    fileNameTextField.setEnabled(true);
                    browseButton.setEnabled(true);
                    break;
                case READY_TO_PLAY:
                    startButton.setEnabled(true);
                    pauseButton.setEnabled(false);
                    stopButton.setEnabled(false);
                    fileNameTextField.setEnabled(true);
                    browseButton.setEnabled(true);
                    break;
                case PAUSED:
                    startButton.setEnabled(true);
                    pauseButton.setEnabled(false);
                    stopButton.setEnabled(true);
                    fileNameTextField.setEnabled(false);
                    browseButton.setEnabled(false);
                    break;
                case PLAYING:
                    startButton.setEnabled(false);
                    pauseButton.setEnabled(true);
                    stopButton.setEnabled(true);
                    fileNameTextField.setEnabled(false);
                    browseButton.setEnabled(false);
                    break;
                default:
                    assert false;
            }
        }

        /**
         * A player failure is handled by recomputing the state from the text and the player's
         * flags.
         */
        public void failure(Throwable e) {
            updateControllerState();
        }

        /**
         * The old player loses both listeners before being replaced; passing null only detaches.
         */
        private void setScriptPlayer(ScriptPlayer scriptPlayer) {
            if (this.scriptPlayer != scriptPlayer) {
                if (this.scriptPlayer != null) {
                    this.scriptPlayer.removeFailureListener(this);
                    this.scriptPlayer.removePropertyChangeListener(this);
                }
            }

            this.scriptPlayer = scriptPlayer;

            if (this.scriptPlayer != null) {
                this.scriptPlayer.addFailureListener(this);
                this.scriptPlayer.addPropertyChangeListener(this);
            }
        }
        
        /**
         * From READY_TO_PLAY, PREPARE_SCRIPT disables every control while the file loads on a new
         * thread, so the event thread stays free. From PAUSED, the same player is restarted, and
         * its property events bring the state to PLAYING.
         */
        synchronized void performStartAction() {
            if (state == State.READY_TO_PLAY) {
                assert scriptPlayer == null;

                setState(State.PREPARE_SCRIPT);

                Thread t = new Thread(new Runnable() {

                    public void run() {
                        // Reading the field off the event thread relies on it being disabled in
                        // PREPARE_SCRIPT, so the name cannot change mid-load.
                        final ScriptLoader.Script script = scriptLoader.loadScript(fileNameTextField.getText());

                        // The outcome is applied on the event thread, because setState asserts it
                        // and the player and slider are Swing-facing.
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                if (script == null) {

                                    JOptionPane.showMessageDialog(null, ERROR_MSG,
                                            "Error",
                                            JOptionPane.ERROR_MESSAGE);

                                    setState(State.READY_TO_PLAY);
                                } else {
                                    bindTimeSlider(script);
                                    setScriptPlayer(new ScriptPlayer(script));
                                    scriptPlayer.start();
                                    setState(State.PLAYING);
                                }
                            }
                        });
                    }
                });

                t.start();
            } else if (state == State.PAUSED) {
                if (scriptPlayer != null) {
                    scriptPlayer.start();
                }
            } else {
                assert false;
            }
        }

        /**
         * Unbinding first stops the previous script from writing into the slider. READ copies only
         * from the script's progress property to the slider value, never back.
         */
        private void bindTimeSlider(ScriptLoader.Script script) {
            if (timeSliderBinding != null) {
                timeSliderBinding.unbind();
            }

            timeSliderBinding = new Binding<Integer, Integer>(
                    Binding.UpdateStrategy.READ,
                    script.getCurrentProgressProperty(),
                    new PropertyWrapper<>(
                    new JSliderAdapter(progressSlider, "value"), "value"));

            timeSliderBinding.bind();
        }

        /**
         * The player stays attached after tryStop, so updateControllerState can see it paused and
         * start can resume it.
         */
        public synchronized void performPauseAction() {
            assert state == State.PLAYING;

            if (scriptPlayer != null) {
                scriptPlayer.tryStop();
            }

            updateControllerState();
        }

        /**
         * The player is detached before its stop settles, so its later events are filtered out and
         * READY_TO_PLAY holds.
         */
        public synchronized void performStopAction() {
            assert state == State.PLAYING || state == State.PAUSED;

            if (scriptPlayer != null) {
                scriptPlayer.tryStop();
            }
            
            setScriptPlayer(null);
            
            setState(State.READY_TO_PLAY);
        }

        /**
         * Only an approved choice changes the text; setText then fires the adapter event that
         * moves the state to READY_TO_PLAY.
         */
        class SelectFileActionListener implements ActionListener {

            public void actionPerformed(ActionEvent e) {
                JFileChooser fileChooser = new JFileChooser();

                if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    File selectedFile = fileChooser.getSelectedFile();

                    fileNameTextField.setText(selectedFile.getAbsolutePath());
                }
            }
        }
    }
}
