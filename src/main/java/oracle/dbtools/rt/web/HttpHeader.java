/*
 * Names standard headers and compares them with header names regardless of case, as HTTP does.
 * Each constant is also a CharSequence of its wire text, so it can be passed wherever a header
 * name is expected.
 */
package oracle.dbtools.rt.web;

/**
 * HTTP headers, by their name on the wire.
 */
public enum HttpHeader implements CharSequence
{
  ACCEPT( "Accept" ), ACCEPT_LANGUAGE( "Accept-Language" ), ALLOW( "Allow" ), AUTHORIZATION( "Authorization" ), CONTENT_DISPOSITION( "Content-Disposition" ),
  CONTENT_TYPE( "Content-Type" ), ETAG( "ETag" ), IF_MATCH( "If-Match" ), IF_NONE_MATCH( "If-None-Match" ), LOCATION( "Location" ), ORIGIN( "Origin" ),
  WWW_AUTHENTICATE( "WWW-Authenticate" );

  HttpHeader( String text )
  {
    this.text = text;
  }

  public String text()
  {
    return text;
  }

  public boolean matches( CharSequence name )
  {
    // A null name never matches, and "location" matches LOCATION.
    return name != null && text.equalsIgnoreCase( name.toString() );
  }

  @Override
  public int length()
  {
    return text.length();
  }

  @Override
  public char charAt( int index )
  {
    return text.charAt( index );
  }

  @Override
  public CharSequence subSequence( int start, int end )
  {
    return text.subSequence( start, end );
  }

  @Override
  public String toString()
  {
    return text;
  }

  private final String text;
}
