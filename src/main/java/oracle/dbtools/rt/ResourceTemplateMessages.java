/*
 * Holds no state; the private constructor leaves it usable only as a key.
 */
package oracle.dbtools.rt;

/**
 * Names the oracle.dbtools.rt.ResourceTemplateMessages bundle, the messages of the runtime,
 * which TranslatableMessage looks up by this class.
 */
public class ResourceTemplateMessages
{
  private ResourceTemplateMessages()
  {
  }
}
