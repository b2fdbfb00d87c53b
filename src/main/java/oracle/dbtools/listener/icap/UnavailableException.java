/*
 * Unchecked, translatable error that ICAPScan throws, after deleting its temp file, when a scan
 * cannot reach the scanner; the constructor is private, so instances come only from the static
 * factory.
 */
package oracle.dbtools.listener.icap;

import oracle.dbtools.common.Translatable;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.listener.ListenerMessages;

public class UnavailableException extends ICAPException
{
  private static final long serialVersionUID = 2562650886655698330L;

  private UnavailableException(Translatable message) {
    super(message);
  }

  /**
   * Raised when the scanner reports UNAVAILABLE; the message points to icap.server and icap.port.
   */
  public static UnavailableException icapServerUnavailable() {
    // The message key is resolved against ListenerMessages.
    return new UnavailableException(new TranslatableMessage(ListenerMessages.class, "UnavailableException.0", "The ICAP service is unavailable, check the icap.server and icap.port settings"));
  }
}
