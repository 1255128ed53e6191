/*
 * Shows a modal dialog for picking a locale from those the Java runtime offers, then passes the
 * chosen language and region to the event bridge and keeps the choice as a hyphenated string, so
 * the next dialog opens with it selected. The setters must run before actionPerformed: the frame
 * parents the dialog, the event bridge receives the change, the locale string picks the initial
 * entry, and the help action is stored statically and wired into the dialog's Help button and F1
 * key. Because the dialog is modal, setVisible blocks until OK, Cancel, Escape or a window close
 * disposes it. After that, the getters report what the OK listener parsed, or null if nothing was
 * parsed.
 */
package com.sun.jme.toolkit.ui.actions;

import com.sun.jme.toolkit.ui.util.LocalizedAction;
import com.sun.kvem.midp.EventBridge;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Action which pops up locale selection dialog.
 */
public class LocaleAction extends LocalizedAction {
    private static final String LOCALE_CHANGE_MSG1 = "LOCALE_CHANGE_MSG1";
    private static final String LOCALE_CHANGE_TITLE = "LOCALE_CHANGE_TITLE";
    
    private JFrame frame;
    private EventBridge eventBridge;
    /**
     * Hyphenated form such as "en-US", matching the combo box entries exactly, because the dialog
     * finds the initial entry by binary search on those strings.
     */
    private String locale;
    /**
     * Static, so the most recent setHelpTopicsAction call on any instance decides the action each
     * newly built dialog attaches to its Help button and F1 key.
     */
    private static Action helpTopicsAction;

    
    /**
     * Runs only after the modal dialog closes. A null language code means Cancel, Escape, a window
     * close or an unparsable entry, and then nothing is changed. For example, choosing "pt-BR"
     * sends ("pt", "BR") to the bridge and stores "pt-BR"; an entry with no region part would
     * store just the language.
     */
    public void actionPerformed(ActionEvent event) {
        LocaleDialog localeDialog = new LocaleDialog(frame, true, locale);
        localeDialog.setVisible(true);

        String languageCode = localeDialog.getLanguageCode();
        String regionalCode = localeDialog.getRegionalCode();
        if (languageCode != null) {
            eventBridge.localeChanged(languageCode, regionalCode);
            locale = languageCode;
            if ( regionalCode != null) {
                locale += "-" + regionalCode;
            }            
        }        
    }

    public void setFrame(JFrame frame) {
        this.frame = frame;
    }
    
    public void setEventBridge(EventBridge eventBridge) {
        this.eventBridge = eventBridge;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setHelpTopicsAction(Action helpTopicsAction) {
        LocaleAction.helpTopicsAction = helpTopicsAction;
    }

   
    /**
     * Dialog for selecting the locale.
     */
    private static class LocaleDialog extends JDialog {
        /**
         * Both stay null unless OK is pressed on an entry the pattern matches; regionalCode is
         * also null when the entry has no region group.
         */
        private String languageCode;
        private String regionalCode;
        private String locale;
        /**
         * Two lowercase letters, then an optional underscore or hyphen with two uppercase letters.
         * "de-CH" gives groups "de" and "CH". A three-part entry such as language-region-variant
         * fails matches(), so both codes stay null.
         */
        private Pattern localePattern = Pattern.compile("([a-z]{2})(?:[_-]([A-Z]{2}))?");

        private JPanel buttonPanel;
        private JButton cancelButton;
        private JComboBox localeComboBox;
        private JLabel msgLabel1;
        private JButton okButton;

        
        public LocaleDialog(java.awt.Frame parent, boolean modal, String locale) {
            super(parent, modal);
            this.locale = locale;

            initComponents();
            setLocationRelativeTo(parent);
        }

        public String getRegionalCode() {
            return regionalCode;
        }

        public String getLanguageCode() {
            return languageCode;
        }

        /**
         * Converts every runtime locale to hyphen form and keeps only strings at least five
         * characters long. A bare language such as "fr" is dropped, while "fr-FR" is kept.
         */
        private List<String> getJ2SESupportedLocaleCodes(){
            List<String> ret = new ArrayList<String>(100);
            Locale[] locales = Locale.getAvailableLocales();

            boolean foundHe = false;
            for (int i = 0; i < locales.length; i++){
                String item = locales[i].toString().replace('_','-');
                if (item.length() >= 5){ // keep only locales with a regional code
                    if (item.equals("he-IL")) foundHe = true;
                    ret.add(item);
                }
            }
            // Adds "he-IL" when the runtime did not list it, so that entry is offered in every
            // case.
            if (!foundHe) ret.add("he-IL");
            return ret;
        }


        private void initComponents() {
            msgLabel1 = new JLabel();
            buttonPanel = new JPanel();
            okButton = new JButton();
            cancelButton = new JButton();

            // Closing the window disposes the dialog without touching the codes, which counts as a
            // cancel.
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            setTitle(ToolkitResources.getString(LOCALE_CHANGE_TITLE));
            getContentPane().setLayout(new GridBagLayout());

            msgLabel1.setText(ToolkitResources.getString(LOCALE_CHANGE_MSG1));

            String[] supportedLocales = getJ2SESupportedLocaleCodes().toArray(new String[0]);
            // Sorting is required before binarySearch, which returns a negative index when the
            // string is absent.
            Arrays.sort(supportedLocales);
            int localeIndex = Arrays.binarySearch(supportedLocales, locale);
            if (localeIndex < 0) { // if not found, fall back to the default locale
                // Also overwrites the dialog's locale field. A default locale with no region, such
                // as "en", is never in the list, so the next check falls back to index 0.
                locale = Locale.getDefault().toString().replace('_', '-');
                localeIndex = Arrays.binarySearch(supportedLocales, locale);
            }
            if (localeIndex < 0) { // neither found, keep the combo box's initial first entry
                localeIndex = 0;
            }
            
            // Built from the same sorted array that was searched, so localeIndex points at the
            // matching combo box entry.
            localeComboBox = new JComboBox(supportedLocales);
            msgLabel1.setLabelFor(localeComboBox);
            localeComboBox.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){
                    Component ret = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    // Gives each rendered cell an accessible name made of the prompt text followed
                    // by the locale string, so assistive technology reads both together.
                    ret.getAccessibleContext().setAccessibleName(ToolkitResources.getString("LOCALE_CHANGE_MSG1") + " " + getText());
                    return ret;
                }
            });
            localeComboBox.setSelectedIndex(localeIndex);


            GridBagConstraints gridBagConstraints;

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.insets = new Insets(2, 5, 0, 5);
            getContentPane().add(msgLabel1, gridBagConstraints);

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.insets = new Insets(5, 5, 4, 5);
            getContentPane().add(localeComboBox, gridBagConstraints);

            buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

            ToolkitResources.setLocalizedText(okButton, ToolkitResources.getString("OK"));
            okButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Parses the selected string into the two code fields before dispose(), which
                    // ends the blocking setVisible call in the outer actionPerformed.
                    Matcher matcher = localePattern.matcher(localeComboBox.getSelectedItem().toString());
                    if (matcher.matches()) {
                        languageCode = matcher.group(1);
                        regionalCode = matcher.group(2);
                    }
                    dispose();
                }
            });

            buttonPanel.add(okButton);

            ToolkitResources.setLocalizedText(cancelButton, ToolkitResources.getString("CANCEL"));
            cancelButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    dispose();
                }
            });

            buttonPanel.add(cancelButton);

            {
                JButton helpButton = new JButton();
                ToolkitResources.setLocalizedText(helpButton, ToolkitResources.getString("LOCALE_CHANGE_HELP"));
                helpButton.setToolTipText(ToolkitResources.getString("LOCALE_CHANGE_HELP_TOOLTIP"));

                buttonPanel.add(helpButton);
                helpButton.addActionListener(helpTopicsAction);
                // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes F1 trigger the shared help action
                // wherever focus is inside the dialog.
                getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("F1"), "helpTopicsAction");
                getRootPane().getActionMap().put("helpTopicsAction", helpTopicsAction);
            }

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 2;
            gridBagConstraints.fill = GridBagConstraints.NONE;
            gridBagConstraints.anchor = GridBagConstraints.EAST;
            gridBagConstraints.weightx = 1.0;
            getContentPane().add(buttonPanel, gridBagConstraints);

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 3;
            // A 200-pixel strut in its own row sets the dialog's minimum width after pack.
            getContentPane().add(Box.createHorizontalStrut(200), gridBagConstraints);
            
            {
                AbstractAction escAction = new AbstractAction() {
                        public void actionPerformed(ActionEvent e) {
                            dispose();
                        }
                    };
                // Escape disposes the dialog just as Cancel does. The action object also serves as
                // its own key in the action map.
                getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escAction);
                getRootPane().getActionMap().put(escAction, escAction);
            }
            
            // Runs after every component is added, so the dialog is sized to fit its contents.
            pack();
        }
    }



}
