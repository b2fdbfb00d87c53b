/*
 * Serves localized text for this package from one resource bundle, loaded once for the JVM default
 * locale through this class's loader. Static methods forward to a single private instance whose
 * methods read that shared bundle, so later default-locale changes do not affect these lookups.
 */
package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CommonMessages {
    /**
     * Bundle keys; each constant's value is the key text itself.
     */
    public static final String URIs_0 = "URIs.0";
    public static final String ServiceLocator_0 = "ServiceLocator.0";
    public static final String NotAvailableException_1 = "NotAvailableException.1";
    public static final String Projects_1 = "Projects.1";
    public static final String Provider_4 = "Provider.4";
    public static final String Projects_0 = "Projects.0";
    public static final String Closeables_0 = "Closeables.0";
    public static final String Provider_14 = "Provider.14";
    public static final String FormFields_0 = "FormFields.0";
    public static final String Provider_13 = "Provider.13";
    public static final String Provider_12 = "Provider.12";
    public static final String ServiceLocator_7 = "ServiceLocator.7";
    public static final String Provider_11 = "Provider.11";
    public static final String ServiceLocator_6 = "ServiceLocator.6";
    public static final String Provider_10 = "Provider.10";
    public static final String ServiceLocator_5 = "ServiceLocator.5";
    public static final String ServiceLocator_4 = "ServiceLocator.4";
    public static final String Provider_8 = "Provider.8";
    public static final String URIs_1 = "URIs.1";
    public static final String Provider_7 = "Provider.7";
    public static final String ServiceLocator_2 = "ServiceLocator.2";
    
    private CommonMessages() {
        super();
    }

    /**
     * A missing key yields the key between exclamation marks, so Projects.0 becomes !Projects.0!,
     * instead of throwing.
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

    /**
     * Fills the pattern's {n} placeholders with the arguments via MessageFormat; a missing key
     * returns the same marked form as getStringImpl without formatting.
     */
    protected String formatImpl(String key, Object... arguments) {
        try {
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }
    
    /**
     * A single letter gives its character code, so A becomes 65; any other text is parsed as a
     * decimal integer, and the !key! text of a missing key makes Integer.valueOf throw
     * NumberFormatException.
     */
    public final Integer getIntegerImpl(String key) {
        String s = getStringImpl(key);
        if (s.length() == 1 && Character.isLetter(s.charAt(0))) {
            return new Integer(s.charAt(0));
        } else {
            return Integer.valueOf(s);
        }
    }
    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }

    private final ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), CommonMessages.class.getClassLoader());

    /**
     * Looks up the bundle for the given locale, or for the JVM default when null, apart from the
     * instance's cached bundle.
     */
    public static ResourceBundle getBundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, (locale == null)?Locale.getDefault():locale, CommonMessages.class.getClassLoader());
    }
    
    public static ResourceBundle getBundle() {
        return INSTANCE.m_bundle;
    }
    private static final String BUNDLE_NAME = "oracle.dbtools.common.CommonMessages"; //$NON-NLS-1$

    private final static CommonMessages INSTANCE = new CommonMessages();
}
