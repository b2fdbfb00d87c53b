/*
 * Reads the parameters of the first media range in a request's Accept header, and gives an empty
 * map when the header or its value is absent.
 */
package oracle.dbtools.rt.web;

import java.util.Collections;
import java.util.Map;

import oracle.dbtools.rt.entity.EntityHeader;

/**
 * The formatting that a request's Accept header asks for: the parameters of its first media
 * type, such as pretty=true.
 */
public final class AcceptFormatting
{
  public static AcceptFormatting contentFormatting( RequestEntity request )
  {
    EntityHeader accept = request.headers().header( HttpHeader.ACCEPT );
    if ( accept == null || accept.value() == null )
    {
      return new AcceptFormatting( Collections.<String, String> emptyMap() );
    }
    // Only the text before the first comma counts: Accept "application/json; pretty=true,
    // text/html" gives {pretty=true}.
    return new AcceptFormatting( ContentType.contentType( accept.value().split( "," )[0] ).parameters() );
  }

  public Map<String, String> parameters()
  {
    return parameters;
  }

  private AcceptFormatting( Map<String, String> parameters )
  {
    this.parameters = parameters;
  }

  private final Map<String, String> parameters;
}
