/*
 * Loads the VersionNumber resource bundle once, for the default locale, when the class
 * initializes, and routes every static lookup through one private instance. getString, get and
 * format read that cached bundle and fall back to "!key!" for a missing key. getInteger builds on
 * getStringImpl. getBundle(Locale) does a fresh ResourceBundle lookup instead of reusing the
 * cached bundle.
 */
package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Same lookup scheme as CommonMessages, for the oracle.dbtools.common.VersionNumber bundle. The
 * constants are its keys, which Version reads.
 */
public class VersionNumber {
    public static final String ServerHeader = "ServerHeader";
    public static final String VersionNumber = "VersionNumber";
    public static final String ProductAbbreviation = "ProductAbbreviation";
    public static final String ProductName = "ProductName";
    
    private VersionNumber() {
        super();
    }

    /**
     * A missing key returns "!key!" instead of throwing.
     */
    protected String getStringImpl(String key) {
        try {
            return m_bundle.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    public static String get(String key) {
        return getString(key);
    }

    protected String formatImpl(String key, Object... arguments) {
        try {
            // The bundle text is a MessageFormat pattern: {0} takes the first argument and single
            // quotes act as escapes. A missing key skips formatting entirely.
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }
    
    /**
     * A single letter returns its character code. Any other text must be a decimal integer, or
     * NumberFormatException is thrown.
     */
    public final Integer getIntegerImpl(String key) {
        String s = getStringImpl(key);
        if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
            return new Integer(s.charAt(0));
        } else {
            // A missing key's "!key!" text reaches this parse and throws NumberFormatException. So
            // does a multi-character or non-numeric value.
            return Integer.valueOf(s);
        }
    }
    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }

    /**
     * The locale is fixed at class initialization, so a later change to the default locale does
     * not affect this bundle.
     */
    private final ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), VersionNumber.class.getClassLoader());

    public static ResourceBundle getBundle(Locale locale) {
        // Each call asks ResourceBundle for the bundle again. It never hands back m_bundle, even
        // for the default locale.
        return ResourceBundle.getBundle(BUNDLE_NAME, (locale == null)?Locale.getDefault():locale, VersionNumber.class.getClassLoader());
    }
    
    public static ResourceBundle getBundle() {
        return INSTANCE.m_bundle;
    }
    private static final String BUNDLE_NAME = "oracle.dbtools.common.VersionNumber"; //$NON-NLS-1$

    /**
     * BUNDLE_NAME is a compile-time constant, so it is set when this initializer runs. If the
     * bundle cannot be found, ResourceBundle.getBundle throws MissingResourceException during
     * class initialization.
     */
    private final static VersionNumber INSTANCE = new VersionNumber();
}
