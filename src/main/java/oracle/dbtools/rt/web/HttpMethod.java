/*
 * Defines the common HTTP methods as constants that compare equal to any spelling of their name,
 * regardless of case.
 */
package oracle.dbtools.rt.web;

/**
 * An HTTP method. It equals any CharSequence of its name, whatever the case, so that
 * HttpMethod.GET.equals(request.getMethod()) works.
 */
public final class HttpMethod implements CharSequence
{
  /**
   * Only these five instances exist, because the constructor is private.
   */
  public static final HttpMethod GET = new HttpMethod( "GET" );
  public static final HttpMethod POST = new HttpMethod( "POST" );
  public static final HttpMethod PUT = new HttpMethod( "PUT" );
  public static final HttpMethod DELETE = new HttpMethod( "DELETE" );
  public static final HttpMethod OPTIONS = new HttpMethod( "OPTIONS" );

  public String method()
  {
    return method;
  }

  @Override
  public boolean equals( Object other )
  {
    // The comparison is one-sided: GET.equals("get") is true, but "get".equals(GET) is false
    // because String.equals needs a String, so call equals on the constant.
    return other instanceof CharSequence && method.equalsIgnoreCase( other.toString() );
  }

  @Override
  public int hashCode()
  {
    return method.hashCode();
  }

  @Override
  public int length()
  {
    return method.length();
  }

  @Override
  public char charAt( int index )
  {
    return method.charAt( index );
  }

  @Override
  public CharSequence subSequence( int start, int end )
  {
    return method.subSequence( start, end );
  }

  @Override
  public String toString()
  {
    return method;
  }

  private HttpMethod( String method )
  {
    this.method = method;
  }

  private final String method;
}
