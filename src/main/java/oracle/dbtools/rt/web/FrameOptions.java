/*
 * Enumerates the two framing policies a response may declare.
 */
package oracle.dbtools.rt.web;

/**
 * Values of the X-Frame-Options header of HTML responses.
 */
public enum FrameOptions
{
  DENY, SAMEORIGIN
}
