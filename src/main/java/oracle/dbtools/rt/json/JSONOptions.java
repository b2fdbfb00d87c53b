/*
 * Holds whether JSONBuilder indents its output.
 */
package oracle.dbtools.rt.json;

import java.util.Map;

/**
 * How JSON is written: compact, or indented when the request asks for it (the pretty parameter
 * of its media type, as in application/json; pretty=true).
 */
public final class JSONOptions
{
  public static final JSONOptions DEFAULT_JSON_OPTIONS = new JSONOptions( false );

  public static JSONOptions configure( Map<String, String> parameters )
  {
    // Only a pretty value that Boolean.parseBoolean accepts (true, in any case) gives indented
    // output; a missing or other value reuses the shared compact instance. The map must be
    // non-null.
    return Boolean.parseBoolean( parameters.get( "pretty" ) ) ? new JSONOptions( true ) : DEFAULT_JSON_OPTIONS;
  }

  boolean pretty()
  {
    return pretty;
  }

  private JSONOptions( boolean pretty )
  {
    this.pretty = pretty;
  }

  private final boolean pretty;
}
