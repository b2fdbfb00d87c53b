package oracle.dbtools.common.cmds;

import java.io.Console;

import oracle.dbtools.common.util.NullOrEmpty;

/**
 * Representation of a question prompt that has an explanation, and possibly a default
 * value and encapsulation for asking the user to enter the value for a question.
 *
 */
class Prompt
{
  private Prompt(String messageKey, String defaultValue)
  {
    this.defaultValue = defaultValue;
    this.messageKey   = messageKey;
  }

  /**
   * The message arguments fill the placeholders of the message key. The default, if any, is shown
   * in brackets, as in "message [1]:".
   */
  String prompt(Console console, String... messageArguments)
  {
    StringBuilder text    = new StringBuilder();
    String        prompt  = CommandMessages.format(messageKey, (Object[]) messageArguments);
    boolean       hasDefault   = (defaultValue != null);

    text.append(prompt);

    if (hasDefault)
    {
      text.append(" [");
      text.append(defaultValue);
      text.append("]");
    }

    text.append(":");

    String value = null;

    // Without a default this asks again until something non-empty is typed. With one, an empty
    // answer returns the default.
    while (NullOrEmpty.nullOrEmpty(value))
    {
      value = console.readLine(text.toString());

      // No line at all: the input has ended, and asking again would never get an answer.
      if (value == null)
        throw new IllegalStateException(CommandMessages.format("NO_ANSWER", prompt));

      if (NullOrEmpty.nullOrEmpty(value) && hasDefault)
        value = defaultValue;
    }

    return value;
  }

  static Prompt prompt(String messageKey, String defaultValue)
  {
    return new Prompt(messageKey, defaultValue);
  }

  private final String defaultValue;
  private final String messageKey;
}
