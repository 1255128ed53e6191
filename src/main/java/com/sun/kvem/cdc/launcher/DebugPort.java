/*
 * Asks the user for a debug port in a modal dialog. getPortValue() pre-fills the field, shows the
 * dialog and blocks until ok() or cancel() hides it. It then returns the entered port or throws
 * CancelException. portValue holds the shared result, with -1 meaning no port was accepted.
 */
package com.sun.kvem.cdc.launcher;

import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.StateCondition;
import com.sun.kvem.util.StateController;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

public class DebugPort {

    private final JDialog dialog;
    private final JTextField portInput = new JTextField(6);
    private int portValue;

    public DebugPort(JFrame parent) {
	dialog = new JDialog(parent, true);

	String title = ToolkitResources.getString("DEBUG_PORT_TITLE");
	String label = ToolkitResources.getString("DEBUG_PORT_LABEL");
	dialog.setTitle(title);
	JLabel jlabel = new JLabel(label);
	jlabel.setLabelFor(portInput);

	Box box = new Box(BoxLayout.X_AXIS);
	box.add(jlabel);
	box.add(Box.createGlue());
	box.add(Box.createHorizontalStrut(5));
	box.add(portInput);
	dialog.getContentPane().add(box);

	// Initialize buttons
	String ok = ToolkitResources.getString("DEBUG");
	String cancel = ToolkitResources.getString("CANCEL");
	JButton okay = new JButton(ok);
	okay.setToolTipText(ToolkitResources.getString("DEBUG_HELP"));
	okay.setMnemonic(ToolkitResources.getString("DEBUG_SHORTCUT").charAt(0));

	JButton cancelButton = new JButton(cancel);
	cancelButton.setToolTipText(ToolkitResources.getString("CANCEL_HELP"));
	cancelButton.setMnemonic(
	    ToolkitResources.getString("CANCEL_SHORTCUT").charAt(0));
	// These command strings are the names of this class's ok() and cancel() methods, and both
	// buttons share the ActionReflector created for this object.
	okay.setActionCommand("ok");
	cancelButton.setActionCommand("cancel");

	okay.setEnabled(false);

	StateCondition condition = new StateCondition() {
	    public boolean enable(Component source, DocumentEvent e) {
		String value = portInput.getText();
		try {
		    int port = Integer.parseInt(value);
		    // Only whole numbers from 1024 to 65535 pass: "5050" passes, while "80", "70000" or
		    // "abc" fail. A parse error falls through to false.
		    if (port >= 1024 && port < 65536) {
			return true;
		    }
		} catch (Exception ignored) {
		}
		return false;
	    }
	};
                                                                                
        portInput.getDocument().addDocumentListener(new StateController(okay,
								  condition));

	// Layout buttons
	JPanel panel = new JPanel();
	panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
	panel.add(okay);
	panel.add(cancelButton);
	dialog.getContentPane().add(BorderLayout.SOUTH, panel);

	ActionReflector reflector = new ActionReflector(this);
	okay.addActionListener(reflector);
	cancelButton.addActionListener(reflector);

	dialog.pack();

	Rectangle bounds = parent.getBounds();
	Point center = new Point(bounds.x + bounds.width / 2,
				 bounds.y + bounds.height / 2);
	Dimension dimension = dialog.getSize();
	// The dialog is centred over the parent; a parent at x=100 with width 600 has its centre at
	// 400, so a 200-wide dialog is placed at x=300.
	dialog.setLocation(center.x - dimension.width / 2,
			   center.y - dimension.height / 2);
    }

    public void ok() {
	try {
	    // Text that does not parse leaves the dialog open and portValue unchanged, so the user can
	    // correct it.
	    portValue = Integer.parseInt(portInput.getText());
	    dialog.setVisible(false);
	} catch (NumberFormatException ignored) {
	}
    }

    public void cancel() {
	portValue = -1;
	dialog.setVisible(false);
    }

    public int getPortValue(int defaultPort) throws CancelException {
	// Resetting to -1 before showing the dialog means that closing the window without either
	// button also ends in CancelException.
	portValue = -1;
	portInput.setText(String.valueOf(defaultPort));
	dialog.setVisible(true);
	if (portValue == -1) {
	    throw new CancelException();
	}
	return portValue;
    }
}
