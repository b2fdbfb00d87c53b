/*
 * Holds a bundle class, key, default text and arguments, and resolves them only when text is asked
 * for, so one message can be shown in each caller's locale. toString(Locale) does all the work;
 * the other overloads choose a locale and delegate to it.
 */
package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message looked up in the resource bundle named after a messages class (for example
 * CommandMessages), formatted with MessageFormat. A missing bundle or key falls back to the
 * default text. Plain text, which is not translated, is also supported.
 */
public class TranslatableMessage implements Translatable {

    /**
     * Plain text that is never translated. The text may be null.
     */
    public TranslatableMessage(String text) {
        this(null, null, text);
    }

    public TranslatableMessage(Class<?> bundleClass, String key, String defaultText, Object... args) {
        this.bundleClass = bundleClass;
        this.key = key;
        this.defaultText = defaultText;
        this.args = args;
    }

    @Override
    public String toString() {
        return toString(Locale.getDefault());
    }

    /**
     * The first locale of the preference is used; an empty preference uses the default locale.
     */
    @Override
    public String toString(Iterable<Locale> preference) {
        for (Locale locale : preference) {
            // Returns inside the loop, so only the first locale is ever used and later preferences
            // are never consulted.
            return toString(locale);
        }
        return toString();
    }

    /**
     * The text of a translatable in the preferred locale; null for null.
     */
    public static String toString(Translatable translatable, Iterable<Locale> preference) {
        return translatable == null ? null : translatable.toString(preference);
    }

    public String toString(Locale locale) {
        String pattern = defaultText;
        if (bundleClass != null) {
            try {
                // Found by the class's own name and class loader; getBundle already falls back
                // through less specific locales and the base bundle before throwing
                // MissingResourceException.
                pattern = ResourceBundle.getBundle(bundleClass.getName(), locale, bundleClass.getClassLoader()).getString(key);
            } catch (MissingResourceException e) {
                // keep the default text
            }
        }
        // Without arguments the pattern is returned unformatted, so quotes and braces in it show
        // literally, and a null pattern becomes the text null.
        if (pattern == null || args == null || args.length == 0) {
            return String.valueOf(pattern);
        }
        // E.g. pattern File {0} not found with argument a.txt gives File a.txt not found; numbers
        // and dates follow the given locale.
        return new MessageFormat(pattern, locale).format(args);
    }

    private final Class<?> bundleClass;
    private final String key;
    private final String defaultText;
    private final Object[] args;
}
