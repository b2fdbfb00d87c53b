/*
 * Looks up setup-command message text from a resource bundle named after this class, loaded once
 * for the default locale through this class's class loader. One private instance holds that
 * bundle, and the static getString, get, format and getInteger calls delegate to its Impl methods.
 * A key absent from the bundle makes the string lookups return it between exclamation marks
 * instead of throwing, so key FOO gives !FOO!. Each key constant equals its own name.
 */
package oracle.dbtools.rt.config.setup;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class SetupMessages
{
  //--------------------
  // Message keys
  //
  public static final String SET_PROPERTIES_PROP_FILE = "SET_PROPERTIES_PROP_FILE";
  public static final String DB_OPTION = "DB_OPTION";
  public static final String STATIC_LOCATION = "STATIC_LOCATION";
  public static final String MAP_URL_DB_NAME = "MAP_URL_DB_NAME";
  public static final String DB_PWD_NON_EMPTY = "DB_PWD_NON_EMPTY";
  public static final String DB_SERVICE_NAME = "DB_SERVICE_NAME";
  public static final String MAP_URL_DESCRIPTION = "MAP_URL_DESCRIPTION";
  public static final String SET_PROPERTIES_DESCRIPTION = "SET_PROPERTIES_DESCRIPTION";
  public static final String MIGRATE_PROMPT = "MIGRATE_PROMPT";
  public static final String MIGRATE_DESCRIPTION = "MIGRATE_DESCRIPTION";
  public static final String DB_SERVER_NAME = "DB_SERVER_NAME";
  public static final String DB_USER = "DB_USER";
  public static final String MIGRATE_EXISTING_NOT_FOUND = "MIGRATE_EXISTING_NOT_FOUND";
  public static final String DB_REST_MIGRATE = "DB_REST_MIGRATE";
  public static final String DESCRIPTION = "DESCRIPTION";
  public static final String DB_CHOOSE_SID_OR_SERVICE = "DB_CHOOSE_SID_OR_SERVICE";
  public static final String DB_CONFIRM_PWD = "DB_CONFIRM_PWD";
  public static final String MAP_URL_PATTERN = "MAP_URL_PATTERN";
  public static final String MAP_URL_TYPE = "MAP_URL_TYPE";
  public static final String STATIC_COMPLETE = "STATIC_COMPLETE";
  public static final String SET_PROPERTIES_CONF_OPTION = "SET_PROPERTIES_CONF_OPTION";
  public static final String STATIC_CONTEXT_PATH = "STATIC_CONTEXT_PATH";
  public static final String MAP_URL_SERVICE_NAME = "MAP_URL_SERVICE_NAME";
  public static final String MAP_URL_WORKSPACE = "MAP_URL_WORKSPACE";
  public static final String DB_PWD_NOT_MATCH = "DB_PWD_NOT_MATCH";
  public static final String DB_SERVER_PORT = "DB_SERVER_PORT";
  public static final String DB_REST_CREDENTIALS = "DB_REST_CREDENTIALS";
  public static final String DB_APEX_WORKSPACE = "DB_APEX_WORKSPACE";
  public static final String DB_SERVICE_ID = "DB_SERVICE_ID";
  public static final String STATIC_DESCRIPTION = "STATIC_DESCRIPTION";
  public static final String DB_PWD = "DB_PWD";
	
  /**
   * Must stay above INSTANCE: static fields initialise in textual order, and the constructor run
   * for INSTANCE reads this non-constant value, which would still be null if the two were swapped.
   */
  private static final String BUNDLE_NAME = SetupMessages.class.getName(); //$NON-NLS-1$
  /**
   * Built during class initialisation, so a bundle that cannot be found fails the first use of any
   * static method here.
   */
  private static final SetupMessages INSTANCE = new SetupMessages();
  /**
   * Fixed for the life of the class; getBundle(Locale) loads separate bundles and never replaces
   * this one.
   */
  private final ResourceBundle m_bundle;
  
  //--------------------
  // Methods
  protected String getStringImpl( String key ) 
  {
    try 
    {
      return m_bundle.getString( key );
    }
    catch( MissingResourceException e )
    {
      return '!' + key + '!';
    }
  }
  
  public static String getString( String key )
  {
    return INSTANCE.getStringImpl( key );
  }
  
  public static String get( String key )
  {
    return getString( key );
  }
  
  protected String formatImpl( String key, Object... arguments ) 
  {
    try 
    {
      // The bundle text is a MessageFormat pattern: {0}, {1} and so on take the arguments in
      // order, and single quotes in the text quote rather than print as apostrophes.
      return MessageFormat.format( m_bundle.getString( key ), arguments );
    }
    catch( MissingResourceException e )
    {
      // A missing key returns the marker without using the arguments.
      return '!' + key + '!';
    }
  }
  public static String format( String key, Object... arguments ) {
    return INSTANCE.formatImpl( key, arguments );
  }
  
  /**
   * Turns a message into a number: a one-character letter yields that character's code, so "A"
   * gives 65, while any other text is parsed as a decimal integer, so "30" gives 30. Text that is
   * neither, including the !key! marker for a missing key, makes Integer.valueOf throw
   * NumberFormatException.
   */
  public final Integer getIntegerImpl( String key ) {
    String s = getStringImpl( key );
    if( 1 == s.length() && Character.isLetter( s.charAt( 0 ) ) ) {
      return new Integer( s.charAt( 0 ) );
    }
    else {
      return Integer.valueOf( s );
    }
  }
  public static Integer getInteger( String key ) {
    return INSTANCE.getIntegerImpl( key );
  }
  
  /**
   * Loads a bundle of the same name for the given locale, or the default locale when null, apart
   * from the cached one.
   */
  public static ResourceBundle getBundle( Locale locale ) {
    return ResourceBundle.getBundle(  BUNDLE_NAME,
                                      locale == null ? Locale.getDefault() : locale,
                                      SetupMessages.class.getClassLoader() );
  }
  
  
  /**
   * Returns the cached default-locale bundle that all the lookups here read.
   */
  public static ResourceBundle getBundle() {
	    return INSTANCE.m_bundle;
	  }
  
  //---------------------------------------------------------------------
  // Constructor
  //---------------------------------------------------------------------
  private SetupMessages() {
    m_bundle = ResourceBundle.getBundle( BUNDLE_NAME, 
                                         Locale.getDefault(), 
                                         SetupMessages.class.getClassLoader() );
  }
}
