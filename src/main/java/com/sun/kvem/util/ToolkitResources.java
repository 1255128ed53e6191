/*
 * Loads the "I18N" resource bundle once for the default locale through this class's loader, keeps
 * it in a static field, and uses it for string lookups and MessageFormat formatting. Every lookup
 * goes through the synchronized getBundle, so whichever call comes first triggers the load. The
 * Swing helpers remove an '&' marker from the text and use the character after it as the mnemonic.
 */
package com.sun.kvem.util;

import com.sun.kvem.environment.Debug;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/**
 * A convenience class for programmatic access to the toolkit's
 * properties file.
 */
@Deprecated
public class ToolkitResources {

    private static final Debug debug = Debug.create(ToolkitResources.class);

    /**
     * Stays null until a load succeeds; after a failed load the next getBundle call tries again.
     */
    private static ResourceBundle bundle;

    /**
     * Shared empty argument array, so a pattern with no arguments still goes through MessageFormat
     * and quotes like '' collapse to one.
     */
    private static final String[] noArgs = new String[0];

    /**
     * get back the result bundle.
     */
    public static synchronized ResourceBundle getBundle() {
        Locale savedLocale = Locale.getDefault();
        if (bundle == null) {
            Locale locale = Locale.getDefault();

            debug.println(1, "Toolkit locale is {0}", locale);

            // Restore the original default locale after loading the bundle.
            ClassLoader cl = ToolkitResources.class.getClassLoader();
            try {
                bundle = ResourceBundle.getBundle("I18N", locale, cl);
                Locale.setDefault(savedLocale);
            } catch (MissingResourceException e) {
                Debug.warning("Toolbar resources not found");
            }
        }
        return bundle;
    }

    public static String getString(String text) {
        try {
            return getBundle().getString(text);
        } catch (MissingResourceException e) {
            Debug.warning("Couldn't find text for resource " + text);
            // Falls back to the key itself, so the UI shows the key instead of failing.
            return text;
        }
    }

    /**
     * formatter
     */
    public static String format(String text, Object[] args) {
        String pattern = getBundle().getString(text);
        try {
            return MessageFormat.format(pattern, args);
        } catch (Exception e) {
            Debug.warning("Couldn't format resource " + text);
            debug.println(1, "text = {0}, args = {1}", pattern, args);
        }
        // Reached only after formatting failed, so the unformatted pattern is shown as is.
        return pattern;
    }

    /**
     * formater
     */
    public static String format(String text, Object arg) {
        return format(text, new Object[]{arg});
    }

    public static String format(String text, int i) {
        // The int is turned into a String first, so MessageFormat does not add locale grouping:
        // 1234 stays "1234" rather than "1,234".
        return format(text, new String[]{String.valueOf(i)});
    }

    public static String format(String text) {
        return format(text, noArgs);
    }

    /**
     * Sets localized text on a button; an '&' in the text marks the next character as the
     * mnemonic and is not shown.
     */
    public static void setLocalizedText(AbstractButton button, String text) {
        int mnemonic = mnemonicIndex(text);
        button.setText(withoutMarker(text, mnemonic));
        if (mnemonic != -1) {
            button.setMnemonic(text.charAt(mnemonic + 1));
            // The displayed index equals the marker index because removing the '&' moves the next
            // character into its place, as with "&File" giving 'F' at 0.
            button.setDisplayedMnemonicIndex(mnemonic);
        }
    }

    /**
     * Sets localized text on a label, with the mnemonic marked as for buttons.
     */
    public static void setLocalizedText(JLabel label, String text) {
        int mnemonic = mnemonicIndex(text);
        label.setText(withoutMarker(text, mnemonic));
        if (mnemonic != -1) {
            label.setDisplayedMnemonic(text.charAt(mnemonic + 1));
            label.setDisplayedMnemonicIndex(mnemonic);
        }
    }

    private static int mnemonicIndex(String text) {
        int index = text.indexOf('&');
        // A trailing '&' counts as no marker, so "Save&" keeps its '&'; "Save &As" gives 5.
        return index != -1 && index + 1 < text.length() ? index : -1;
    }

    private static String withoutMarker(String text, int index) {
        // For "Save &As" with index 5 this joins "Save " and "As" into "Save As".
        return index == -1 ? text : text.substring(0, index) + text.substring(index + 1);
    }
}
