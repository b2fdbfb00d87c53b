package oracle.dbtools.standalone;

import java.io.Console;

import oracle.dbtools.common.util.NullOrEmpty;

/**
 * A question asked at the console, with its message in StandaloneMessages and an optional
 * default, shown in brackets. An empty answer gives the default, or else the empty answer.
 */
class Prompt {

    static Prompt prompt(String messageKey, String defaultValue) {
        return new Prompt(messageKey, defaultValue);
    }

    /**
     * @throws IllegalStateException when there is no console to ask at.
     */
    String prompt(Console console, String... messageArguments) {
        if (console == null) {
            throw new IllegalStateException(StandaloneMessages.format("NEEDCONSOLE"));
        }
        StringBuilder text = new StringBuilder(StandaloneMessages.format(messageKey, (Object[]) messageArguments));
        if (defaultValue != null) {
            text.append(" [").append(defaultValue).append("]");
        }
        text.append(":");
        String value = console.readLine("%s", text);
        if (NullOrEmpty.nullOrEmpty(value) && defaultValue != null) {
            value = defaultValue;
        }
        return value == null ? "" : value;
    }

    private Prompt(String messageKey, String defaultValue) {
        this.messageKey = messageKey;
        this.defaultValue = defaultValue;
    }

    private final String messageKey;
    private final String defaultValue;
}
