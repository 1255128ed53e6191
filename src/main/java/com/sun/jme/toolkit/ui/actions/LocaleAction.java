/*
 * Lets the user enter a new locale in a modal dialog and passes it to an EventBridge.
 * actionPerformed opens LocaleDialog, waits until it is dismissed, then reads the language and
 * region codes the dialog stored. The codes are set only when OK is pressed on text of two
 * letters, optionally followed by '-' or '_' and two more letters. setEventBridge must be called
 * before a locale is confirmed, while a null frame only leaves the dialog without an owner.
 */
package com.sun.jme.toolkit.ui.actions;

import com.sun.jme.toolkit.ui.util.LocalizedAction;
import com.sun.kvem.midp.EventBridge;
import com.sun.kvem.util.ToolkitResources;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class LocaleAction extends LocalizedAction {

    private JFrame frame;
    private EventBridge eventBridge;



    public void actionPerformed(ActionEvent e) {
        LocaleDialog dialog=new LocaleDialog(frame,true);
        // The dialog is modal, so setVisible returns only after OK, Cancel or the window close has
        // disposed it.
        dialog.setVisible(true);
        String language=dialog.getLanguageCode();
        String region=dialog.getRegionalCode();
        // A null language means the dialog was cancelled or closed. The region may be null on its
        // own, as for "en".
        if(language!=null) {
            eventBridge.localeChanged(language,region);
        }

    }
    
    public void setFrame(JFrame frame) {
        this.frame=frame;
    }

    public void setEventBridge(EventBridge eventBridge) {
        this.eventBridge=eventBridge;
    }


    /**
     * Resource keys that ToolkitResources resolves into the dialog's title and two message lines.
     */
    private static final String LOCALE_CHANGE_MSG1="LOCALE_CHANGE_MSG1";
    private static final String LOCALE_CHANGE_MSG2="LOCALE_CHANGE_MSG2";

    private static final String LOCALE_CHANGE_TITLE="LOCALE_CHANGE_TITLE";

    private static class LocaleDialog extends JDialog {

        /**
         * Both stay null unless OK is pressed, so the caller can tell a confirmation from a
         * dismissal.
         */
        private String languageCode,regionalCode;
        /**
         * Example: "en_US" gives group 1 "en" and group 2 "US"; "en" leaves group 2 null; "eng"
         * and "en-USA" fail.
         */
        private Pattern localePattern=Pattern.compile("(\\p{Alpha}{2})(?:[-_](\\p{Alpha}{2}))?");


        public LocaleDialog(Frame parent, boolean modal) {
            super(parent, modal);
            initComponents();
            // The field starts empty, so this first check disables OK until valid text is typed.
            checkValidity();
            setLocationRelativeTo(parent);
        }

        public String getRegionalCode() {
            return regionalCode;
        }

        public String getLanguageCode() {
            return languageCode;
        }

        private void checkValidity() {
            // matches() tests the whole text, so trailing or leading characters disable OK.
            okButton.setEnabled(localePattern.matcher(localeField.getText()).matches());
        }


        /** This method is called from within the constructor to
         * initialize the form.
         */
        private void initComponents() {
        msgLabel1 = new JLabel();
        localeField = new JTextField();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        msgLabel2 = new JLabel();

        // Closing the window disposes it without setting the codes, which has the same effect as
        // Cancel.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(ToolkitResources.getString(LOCALE_CHANGE_TITLE));
        getContentPane().setLayout(new GridBagLayout());

        msgLabel1.setText(ToolkitResources.getString(LOCALE_CHANGE_MSG1));

        msgLabel2.setText(ToolkitResources.getString(LOCALE_CHANGE_MSG2));

        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1;
        gridBagConstraints1.insets = new Insets(2, 5, 0, 5);
        getContentPane().add(msgLabel1, gridBagConstraints1);

        // second label reuses the first label's fill, anchor, weight and insets
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        getContentPane().add(msgLabel2, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1;
        gridBagConstraints1.insets = new Insets(5, 5, 4, 5);
        getContentPane().add(localeField, gridBagConstraints1);

        // Replacing the document happens before the listener is added, since the listener is
        // attached to whatever document is current.
        localeField.setDocument(new PlainDocument() {
            public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
                // An insert that would go past five characters, the length of "xx-yy", is dropped
                // whole rather than truncated, so a long paste adds nothing.
                if ((getLength() + str.length()) > 5) return;
                super.insertString(offset, str, a);
                }

            });

        // Every edit rechecks the text, keeping OK enabled only while the field holds a valid
        // locale.
        localeField.getDocument().addDocumentListener(new DocumentListener() {

            public void insertUpdate(DocumentEvent documentEvent) {
                checkValidity();
            }

            public void removeUpdate(DocumentEvent documentEvent) {
                checkValidity();
            }

            public void changedUpdate(DocumentEvent documentEvent) {
                checkValidity();
            }

        });

        localeField.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    // doClick on a disabled button fires no action, so Enter does nothing while
                    // the text is invalid.
                    okButton.doClick();
                    }
                }

            });

        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        okButton.setText(ToolkitResources.getString("OK"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                Matcher m=localePattern.matcher(localeField.getText());
                // matches() must run before group() can be read; its result is not checked because
                // OK is enabled only on a match.
                m.matches();
                languageCode=m.group(1);
                regionalCode=m.group(2);
                // Disposing ends the modal wait and returns control to
                // LocaleAction.actionPerformed.
                dispose();
            }
        });

        buttonPanel.add(okButton);

        cancelButton.setText(ToolkitResources.getString("Cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });

        buttonPanel.add(cancelButton);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1;
        getContentPane().add(buttonPanel, gridBagConstraints1);

        // Sizes the dialog to its components' preferred sizes before the constructor centres it on
        // the parent.
        pack();
        }


        private JPanel buttonPanel;
        private JButton cancelButton;
        private JTextField localeField;
        private JLabel msgLabel1;
        private JLabel msgLabel2;

        private JButton okButton;

    }

}
