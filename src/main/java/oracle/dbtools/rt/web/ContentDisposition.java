/*
 * Rewrites the first filename parameter of a Content-Disposition value into a quoted ASCII form.
 * When the name has other characters it appends filename* with the encoded UTF-8 name, and keeps
 * the text before and after the parameter.
 */
package oracle.dbtools.rt.web;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.util.URLEncoding;

/**
 * Content-Disposition values in the form of RFC 6266: the file name quoted, and a name that is
 * not ASCII given again as filename*.
 */
abstract class ContentDisposition
{
  static CharSequence normalize( CharSequence value )
  {
    Matcher m = FILENAME.matcher( value );
    if( !m.find() )
    {
      return value;
    }
    String name = m.group( 1 ) != null ? m.group( 1 ) : m.group( 2 ).trim();
    // Characters outside printable ASCII, and double quotes, become "_". For example,
    // filename=résumé.pdf turns into filename="r_sum_.pdf" followed by the filename* form.
    StringBuilder normalized = new StringBuilder( value.subSequence( 0, m.start() ) ).append( "filename=\"" ).append( name.replaceAll( "[^\\x20-\\x7e]|\"", "_" ) ).append( '"' );
    if( !name.matches( "[\\x20-\\x7e]*" ) )
    {
      normalized.append( "; filename*=UTF-8''" ).append( URLEncoding.encode( name ) );
    }
    return normalized.append( value.subSequence( m.end(), value.length() ) );
  }

  private ContentDisposition()
  {
  }

  private static final Pattern FILENAME = Pattern.compile( "filename\\s*=\\s*(?:\"([^\"]*)\"|([^;]*))" );
}
