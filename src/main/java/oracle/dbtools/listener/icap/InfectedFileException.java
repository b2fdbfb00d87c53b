/*
 * Signals that the ICAP scan did not return a clean verdict. Instances are created only by
 * fileInfected, which uses key InfectedFileException.0 of ListenerMessages with the text "File is
 * infected".
 */
package oracle.dbtools.listener.icap;

import oracle.dbtools.common.Translatable;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.listener.ListenerMessages;

public class InfectedFileException extends ICAPException
{
  private static final long serialVersionUID = 1806252915579870843L;

  private InfectedFileException(Translatable message) {
    super(message);
  }

  public static InfectedFileException fileInfected() {
    return new InfectedFileException(new TranslatableMessage(ListenerMessages.class, "InfectedFileException.0", "File is infected"));
  }
}
