/*
 * Holds the media type strings and parsed type lists that the runtime compares requests and error
 * pages against.
 */
package oracle.dbtools.rt.web;

/**
 * The media types of the runtime.
 */
public abstract class ContentTypes
{
  public static final String HTML = "text/html";
  public static final String JSON = "application/json";
  public static final String ZIP = "application/zip";

  /**
   * Both text/html and XHTML count as HTML when an error page picks its format.
   */
  public static final ContentType[] HTML_TYPES = { ContentType.contentType( HTML ), ContentType.contentType( "application/xhtml+xml" ) };
  public static final ContentType[] JSON_TYPES = { ContentType.contentType( JSON ) };
  /**
   * HTML pages, such as those the gateway's procedures print, that may hold microdata.
   */
  public static final ContentType APEX_HTML = ContentType.contentType( HTML );

  private ContentTypes()
  {
  }
}
