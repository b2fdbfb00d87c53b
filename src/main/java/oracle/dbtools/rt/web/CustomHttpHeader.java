/*
 * Holds the name of a nonstandard header that controls framing of pages.
 */
package oracle.dbtools.rt.web;

/**
 * Headers that are not in the HTTP specification.
 */
public abstract class CustomHttpHeader
{
  public static final String FRAME_OPTIONS = "X-Frame-Options";

  private CustomHttpHeader()
  {
  }
}
