/*
 * Looks up localized messages for the standalone launcher from one resource bundle, loaded once
 * for the default locale when the class initializes. The static methods delegate to a single
 * shared instance. A missing key comes back as the key wrapped in exclamation marks instead of
 * throwing. The string constants are the keys used for lookups.
 */
package oracle.dbtools.standalone;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class StandaloneMessages
{
	
	public static final String ENTERUSERNAME = "ENTERUSERNAME";
	public static final String ROLES = "ROLES";
	public static final String STARTEDHTTP = "STARTEDHTTP";
	public static final String IMAGES_CONTEXT_PATH = "IMAGES_CONTEXT_PATH";
	public static final String HTTP_PORT = "HTTP_PORT";
	public static final String PROMPT_HTTP_PORT = "PROMPT_HTTP_PORT";
	public static final String ADDINGLISTENER = "ADDINGLISTENER";
	public static final String STARTINGWEBCONTAINER = "STARTINGWEBCONTAINER";
	public static final String DEPLOYEDAPPPATH = "DEPLOYEDAPPPATH";
	public static final String USER = "USER";
	public static final String STARTEDAJP = "STARTEDAJP";
	public static final String MODIFYUSER = "MODIFYUSER";
	public static final String PASSWORDCONFIRM = "PASSWORDCONFIRM";
	public static final String NEEDCONSOLE = "NEEDCONSOLE";
	public static final String CONTEXT_PATH = "CONTEXT_PATH";
	public static final String PASSWORDDONOTMATCH = "PASSWORDDONOTMATCH";
	public static final String CREATEDUSER = "CREATEDUSER";
	public static final String NOTVALIDWEBAPP = "NOTVALIDWEBAPP";
	public static final String APEX_IMAGES = "APEX_IMAGES";
	public static final String STANDALONE = "STANDALONE";
	public static final String PRODUCTION_NOT_SUPPORTED = "PRODUCTION_NOT_SUPPORTED";
	public static final String AJP_PORT = "AJP_PORT";
	public static final String DEPLOYAPPLICATION = "DEPLOYAPPLICATION";
	public static final String PASSWORDMAKEUP = "PASSWORDMAKEUP";
	public static final String AJPLISTENER = "AJPLISTENER";
	public static final String ENTERPASSWORD = "ENTERPASSWORD";
	public static final String PROMPT_APEX_IMAGES = "PROMPT_APEX_IMAGES";
	
  private static final String BUNDLE_NAME ="oracle.dbtools.standalone.StandaloneMessages";
  /**
   * Created eagerly, so the bundle loads during class initialization, and a missing bundle makes
   * that initialization fail.
   */
  private static final StandaloneMessages INSTANCE = new StandaloneMessages();
  private final ResourceBundle m_bundle;


  private StandaloneMessages()
  {
    // Using this class's own loader finds the bundle wherever the class itself was loaded from.
    m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), StandaloneMessages.class.getClassLoader());
  }

  protected String getStringImpl(String key)
  {    
    try
    {
      return m_bundle.getString(key);
    }
    catch (MissingResourceException ex)
    {
      // A missing key "USER" comes back as "!USER!", which shows up visibly in the output.
      return '!' + key + '!';
    }
  }
  public static String getString(String key)
  {
    return INSTANCE.getStringImpl(key);
  }

    public static String get(String key) {
        return getString(key);
    }


  protected String formatImpl(String key, Object... arguments)
  {
    try
    {
    	// The arguments fill the {0}, {1} and later placeholders in the bundle text; only a
    	// missing key is caught here.
    	return MessageFormat.format(m_bundle.getString(key), arguments);
    }
    catch (MissingResourceException ex)
    {
      return '!' + key + '!';
    }
  }
  public static String format(String key, Object... arguments)
  {
    return INSTANCE.formatImpl(key, arguments);
  }


  public final Integer getIntegerImpl( String key )
  {
    String s = getStringImpl(key);
    // a single letter yields its character code
    if (s.length() == 1 && Character.isLetter(s.charAt(0)))
    {
      return new Integer(s.charAt(0));
    }
    // Any other text is parsed as a decimal, so "7" gives 7, while a missing key's "!KEY!" or a
    // blank value throws NumberFormatException.
    return Integer.valueOf(s);
  }

  public static Integer getInteger( String key )
  {
    return INSTANCE.getIntegerImpl(key);
  }

  public static ResourceBundle getBundle( Locale locale )
  {
    // A null locale falls back to the default, and this lookup is separate from the shared bundle.
    return  ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, StandaloneMessages.class.getClassLoader());
  }

  public static ResourceBundle getBundle()
  {
    // Returns the bundle fixed at startup, so later changes to the default locale are not
    // reflected.
    return  INSTANCE.m_bundle;
  }
}
