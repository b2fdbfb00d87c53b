package oracle.dbtools.common;

import java.util.Locale;

/**
 * A <code>Translatable</code> is a message that can be translated to a <code>String</code> when a particular list of Locales is requested.
 * 
 * It is up to each implementation to decide in what manner the requested Locale list affects the output <code>String</code>.
 */
public interface Translatable {

    /**
     * A <code>Translatable</code> should produce a <code>String</code> in the most acceptable encoding according to the user's <code>Locale</code> preference.
     * 
     * @param preference
     *            A non-null, possibly empty <code>Iterable</code> of <code>Locale</code>s sorted in order of decreasing preference.
     * @return The translated message
     */
    String toString(Iterable<Locale> preference);
}
