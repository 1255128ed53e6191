/*
 * Swing panel for choosing a contactless script file and starting or stopping it with one
 * Play/Stop button. The chosen path is loaded from and saved to the NfcPanel's properties under
 * "script.file". Each Play builds a fresh ContactlessScript. The `running` flag, shared with the
 * panel's ContactlessScript.ActionListener, drives the button label. That listener clears the flag
 * when the script ends, which can happen on the script's own thread.
 */
package com.sun.jme.toolkit.jsr257.script;

import com.sun.jme.toolkit.jsr257.NfcPanel;
import com.sun.jme.toolkit.jsr257.NfcTag;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.apache.log4j.Logger;

public class ScriptPanel extends JPanel {
	
	private static final String CONTACTLESS_PANEL_SCRIPT = ToolkitResources.getString("CONTACTLESS.PANEL_SCRIPT");
	private static final String CONTACTLESS_BUTTON_BROWSE = ToolkitResources.getString("CONTACTLESS.BROWSE");
	private static final String CONTACTLESS_BUTTON_PLAY = ToolkitResources.getString("CONTACTLESS.PLAY");
	private static final String CONTACTLESS_BUTTON_STOP = ToolkitResources.getString("CONTACTLESS.STOP");
	private static final String CONTACTLESS_LABEL_FILE = ToolkitResources.getString("CONTACTLESS.FILE_NAME");

	private JButton buttonPlay;
	private JButton buttonBrowse = new JButton();
	private JTextField textField;
	
	private File scriptFile;
	private File currentDirectory;
	/**
	 * True from Play until the script ends or Stop is pressed; it chooses between the Play and
	 * Stop labels.
	 */
	private boolean running;
	private ContactlessScript script;
	
	private ContactlessScript.ActionListener actionListener;
	private static final String PROPERTY_NAME_SCRIPT_FILE = "script.file";
    private static final Logger LOGGER = Logger.getLogger(ScriptPanel.class);
	
    public ScriptPanel(final NfcPanel nfcPanel, final ContactlessScript.TagListener tagListener) {
		ToolkitResources.setLocalizedText(buttonBrowse, CONTACTLESS_BUTTON_BROWSE);
		
		buttonPlay = new JButton();
		ToolkitResources.setLocalizedText(buttonPlay, CONTACTLESS_BUTTON_PLAY);
		textField = new JTextField(7);
		//Filter is used for limiting length of input text
		((AbstractDocument)textField.getDocument()).setDocumentFilter(
			new DocumentFilter() {
				public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
					throws BadLocationException {
						// An insert that would push the text past 260 characters is dropped whole,
						// not cut short: 250 existing plus a 20-character paste gives 270, so
						// nothing is inserted.
						int newLength = fb.getDocument().getLength() + text.length();
						if (newLength <= 260) {
							super.insertString(fb, offset, text, attr);
						}
				 }
			 
				public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attr)
					throws BadLocationException {
						// The replaced span is subtracted first, so swapping 10 characters for 10
						// in a 260-character field stays at 260 and is allowed.
						int newLength = fb.getDocument().getLength() + text.length()-length;
						if (newLength <= 260) {
							super.replace(fb, offset, length, text, attr);
						}
				 }
			 }
		);


		JLabel label = new JLabel();
		ToolkitResources.setLocalizedText(label, CONTACTLESS_LABEL_FILE);
		
		label.setLabelFor(textField);
		
		//sets initial values for components
		String fileName = nfcPanel.getProperties().getProperty(PROPERTY_NAME_SCRIPT_FILE);
		if (fileName != null) {
			scriptFile = new File(fileName);
			// getParentFile() is null for a bare file name, and JFileChooser then opens in its
			// default directory.
			currentDirectory = scriptFile.getParentFile();
			textField.setText(fileName);
		}
		
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBorder(BorderFactory.createTitledBorder(CONTACTLESS_PANEL_SCRIPT));
		add(label);
		add(Box.createHorizontalStrut(6));
		add(textField);
		add(Box.createHorizontalStrut(6));
		add(buttonBrowse);
		add(Box.createHorizontalStrut(8));
		add(buttonPlay);
		add(Box.createHorizontalStrut(8));
		updateButtons();
		
		actionListener = new ContactlessScript.ActionListener() {
			public void stop() {
				// Called from the script's worker thread at the end of play, or synchronously from
				// execute() when parsing fails.
				running = false;
				updateButtons();
			}
		};
		
		//Listeners
		buttonBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(currentDirectory);
				if (chooser.showOpenDialog(getParent()) == JFileChooser.APPROVE_OPTION) {
                    scriptFile = chooser.getSelectedFile();
					currentDirectory = scriptFile.getParentFile();
                    textField.setText(scriptFile.getAbsolutePath());
                    // Only a Browse choice is saved to the properties; a path typed into the field
                    // and confirmed with Enter is not.
                    nfcPanel.storeProperty(PROPERTY_NAME_SCRIPT_FILE, scriptFile.getAbsolutePath());
				}
				updateButtons();
			}
		});
		
		buttonPlay.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (running) {
					running = false;
					updateButtons();
					script.stop();
				} else {
					if (scriptFile != null) {
						tagListener.print(ToolkitResources.format("CONTACTLESS.SCRIPT.RUN", scriptFile));
						// running is set before execute() because a parse error calls
						// actionListener.stop() inside execute(), which clears it again; the
						// updateButtons() after it then shows Play, not Stop.
						running = true;
						script = new ContactlessScript(scriptFile, tagListener, actionListener);
						script.execute();
						updateButtons();
					} else {
						tagListener.print(
							ToolkitResources.format("CONTACTLESS.SCRIPT.NOTSET", scriptFile));					
					}
				}
			}
		});
		
		textField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Fires when Enter is pressed. scriptFile is replaced even when the path does not
				// exist, and updateButtons() then disables Play.
				scriptFile = new File(textField.getText());
				if (scriptFile.exists()) {
					currentDirectory = scriptFile.getParentFile();
				} else {
					tagListener.print(
						ToolkitResources.format("CONTACTLESS.SCRIPT.FILENOTEXISTENT", textField.getText()));
				}
				updateButtons();
			}
		});		
	}
    
    public Dimension getMaximumSize() {
        Dimension dimension = super.getMaximumSize();
        // Pins the maximum height at 25 pixels so a layout that honours maximum size does not
        // stretch the panel vertically.
        dimension.height = 25; // restrict height
        return dimension;
    }
	
	public Collection<NfcTag> getTags() {
		// script is assigned only when Play is pressed, so this needs at least one earlier Play.
		return script.getTags();
	}
	
	public void updateButtons() {
		ToolkitResources.setLocalizedText(buttonPlay, running ? CONTACTLESS_BUTTON_STOP : CONTACTLESS_BUTTON_PLAY);
		// Play is enabled only when the chosen file exists at this moment; the same check also
		// applies while the button reads Stop.
		buttonPlay.setEnabled(scriptFile != null && scriptFile.exists());
	}
}
