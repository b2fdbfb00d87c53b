/*
 * Base class for unchecked ICAP scan failures that carry a Translatable message. The message's
 * text becomes the ordinary exception message, and the Translatable itself stays available for
 * translation.
 */
package oracle.dbtools.listener.icap;

import oracle.dbtools.common.Translatable;
import oracle.dbtools.common.TranslatableException;

public abstract class ICAPException extends RuntimeException
  implements TranslatableException
{
  private final transient Translatable message;
  private static final long serialVersionUID = 5559805768976297473L;

  protected ICAPException(Translatable message) {
    // The message must be non-null, because its toString is called here.
    super(message.toString());
    this.message = message;
  }

  public Translatable getTranslatableMessage() {
    return this.message;
  }
}
