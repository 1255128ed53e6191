/*
 * A text field at the bottom of a frame that sends each entered line to the VM's output stream.
 * Call setVm and setParent before start, which adds the listener and places the field.
 */
package com.sun.jme.emulator.ui.frame;

import com.sun.jme.toolkit.vm.Launcher;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JTextField;

public class StdinField extends JTextField {
    private Launcher vm;
    private JFrame parent;

    public void setVm(Launcher vm) {
        this.vm = vm;
    }

    public void setParent(JFrame parent) {
        this.parent = parent;
    }

    public void start() throws Exception {
        // Each line entered in this field is written to the VM's output stream.
        addActionListener(new ActionListener() {
            // Created once when start runs, so it wraps the stream of the VM set at that time.
            PrintStream out = new PrintStream(vm.getOutputStream());

            public void actionPerformed(ActionEvent evt) {
                String text = getText();
                // The field is cleared before the line is sent, so the next input starts empty.
                setText("");
                out.println(text);
                // Flushing sends the line to the VM at once instead of leaving it in a buffer.
                out.flush();
            }
        });

        parent.getContentPane().add(this, BorderLayout.SOUTH);
    }
}
