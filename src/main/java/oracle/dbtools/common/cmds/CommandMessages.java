package oracle.dbtools.common.cmds;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message lookup over a single resource bundle that is loaded when the class initializes.
 */
@SuppressWarnings("synthetic-access")
public class CommandMessages {
	public static final String MODIFYCONFIGDIR = "MODIFYCONFIGDIR";
	public static final String HELP = "HELP";
	public static final String INSTRUCTIONSCOMMANDS = "INSTRUCTIONSCOMMANDS";
	public static final String PROMPT_CONFIG_DIR = "PROMPT_CONFIG_DIR";
	public static final String SETCONFIGDIR = "SETCONFIGDIR";
	public static final String CONFIGDIRNOTFOUND = "CONFIGDIRNOTFOUND";
	public static final String PROMPT_NOT_CONFIGURED = "PROMPT_NOT_CONFIGURED";
	public static final String HELP_COMMAND = "HELP_COMMAND";
	public static final String COMMANDLIST = "COMMANDLIST";
	public static final String NOCONFIGDIR = "NOCONFIGDIR";
	public static final String ARRAY_ARGUMENT_NOT_LAST = "ARRAY_ARGUMENT_NOT_LAST";
	public static final String WEBXMLNOTFOUND = "WEBXMLNOTFOUND";
	public static final String ARGUMENTS = "ARGUMENTS";
	public static final String GETCONFIGDIR = "GETCONFIGDIR";
	public static final String PROMPT_START_STANDALONE = "PROMPT_START_STANDALONE";
	public static final String COMMAND = "COMMAND";
	public static final String OPTIONS = "OPTIONS";
	public static final String MISSING_ARGUMENT_VALUE = "MISSING_ARGUMENT_VALUE";
	public static final String UNKNOWN_OPTION = "UNKNOWN_OPTION";
	public static final String CONFIGDIR_DESCRIPTION = "CONFIGDIR_DESCRIPTION";
	public static final String INSTRUCTIONSTANDALONE = "INSTRUCTIONSTANDALONE";
	public static final String MISSING_OPTION_VALUE = "MISSING_OPTION_VALUE";

	private static final String BUNDLE_NAME = "oracle.dbtools.common.cmds.CommandMessages";

	private static final CommandMessages INSTANCE = new CommandMessages();

	private CommandMessages() {
		// Loaded once with the default locale at class initialization, so later changes to the
		// default locale do not affect it. A missing bundle makes class initialization fail.
		m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), CommandMessages.class.getClassLoader());
	}

	/**
	 * Get the requested string
	 *
	 * @param   sKey The key associated with the string
	 * @return      The resource string associated with <code>sKey</code> or 
	 *              missed resources are represented by Bracket (e.g. "CON_OK" is returned as "!CON_OK!")
	 */
	protected String getStringImpl(String sKey) {
		try {
			return m_bundle.getString(sKey);
		} catch (MissingResourceException e) {   // handle potential missing resources
			return '!' + sKey + '!';
		}
	}

	/**
	 * Get the requested string
	 *
	 * @param   sKey The key associated with the string
	 * @return      The resource string associated with <code>sKey</code> or 
	 *              missed resources are represented by Bracket (e.g. "CON_OK" is returned as "!CON_OK!")
	 */
	public static String getString(String sKey) {
		return INSTANCE.getStringImpl(sKey);
	}

	/**
	 * Get the requested string.  This is a short form of getString().
	 *
	 * @param   sKey The key associated with the string
	 * @return      The resource string associated with <code>sKey</code> or 
	 *              missed resources are represented by Bracket (e.g. "CON_OK" is returned as "!CON_OK!")
	 */
	static public String get(String sKey) {
		return getString(sKey);
	}

	/**
	 * Get the requested parameterized string
	 *
	 * @param   sKey The key associated with the string
	 * @param   aArgument  The arguments to use for parameter substitution
	 * @return      The resource string associated with <code>sKey</code> with 
	 *              arguments substituted or 
	 *              missed resources are represented by Bracket (e.g. "CON_OK" is returned as "!CON_OK!")
	 */
	protected String formatImpl(String sKey, Object... aArgument) {
		try {
			// Bundle text is a MessageFormat pattern, so literal single quotes in it must be
			// doubled. A missing key returns the marker without substituting arguments.
			return MessageFormat.format(m_bundle.getString(sKey), aArgument);
		} catch (MissingResourceException e) {   // handle potential missing resources
			return '!' + sKey + '!';
		}
	}

	/**
	 * Get the requested parameterized string
	 *
	 * @param   sKey The key associated with the string
	 * @param   aArgument  The arguments to use for parameter substitution
	 * @return      The resource string associated with <code>sKey</code> with 
	 *              arguments substituted or 
	 *              missed resources are represented by Bracket (e.g. "CON_OK" is returned as "!CON_OK!")
	 */
	static public String format(String sKey, Object... aArgument) {
		return INSTANCE.formatImpl(sKey, aArgument);
	}

	/**
	 * Get the requested integer.  If the string corresponding to the key is a single letter then the
	 * character value of that letter is returned.
	 *
	 * @param   sKey The key associated with the string
	 * @return      The resource integer associated with <code>sKey</code> (e.g. 0)
	 */
	public final Integer getIntegerImpl(String sKey) {
		String sValue = getStringImpl(sKey);

		if ((1 == sValue.length()) && Character.isLetter(sValue.charAt(0))) {
			return new Integer(sValue.charAt(0));
		} else {
			return Integer.valueOf(sValue);
		}
	}

	/**
	 * Get the requested integer.  If the string corresponding to the key is a single letter then the
	 * character value of that letter is returned.
	 *
	 * @param   sKey The key associated with the string
	 * @return      The resource integer associated with <code>sKey</code> (e.g. 0)
	 */
	public static Integer getInteger(String sKey) {
		return INSTANCE.getIntegerImpl(sKey);
	}

	/**
	 * Load and return a specific bundle
	 * 
	 * @param locale Locale for which the bundle is returned
	 *
	 * @return The corresponding bundle
	 */
	static public ResourceBundle getBundle(Locale locale) {
		// A null locale falls back to the default locale.
		return ResourceBundle.getBundle(BUNDLE_NAME, (null == locale) ? Locale.getDefault() : locale,
				CommandMessages.class.getClassLoader());
	}

	/**
	 * Load and return the default bundle
	 *
	 * @return The corresponding bundle
	 */
	static public ResourceBundle getBundle() {
		// Returns the bundle loaded at class initialization with the default locale at that time.
		return INSTANCE.m_bundle;
	}

	private final ResourceBundle m_bundle;
}
