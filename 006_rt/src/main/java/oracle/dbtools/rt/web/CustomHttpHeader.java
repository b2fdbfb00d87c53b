package oracle.dbtools.rt.web;

/**
 * Headers that are not in the HTTP specification.
 */
public enum CustomHttpHeader implements CharSequence
{
  FRAME_OPTIONS( "X-Frame-Options" );

  CustomHttpHeader( String text )
  {
    this.text = text;
  }

  public String text()
  {
    return text;
  }

  public boolean matches( CharSequence name )
  {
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
