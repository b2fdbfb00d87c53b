/*
 * Describes one interactive question: a message key for the prompt text, an optional configuration
 * key to store the answer under, an optional default, a password flag and a list of legal values.
 * prompt() shows the formatted message with any default in brackets and asks until it has a
 * non-empty answer, putting the default in place of an empty reply. It records the answer in a
 * ConfigurationBuilder when both a conf key and a builder are given. Password settings read the
 * value twice with echo off and return it encoded with a leading @.
 */
package oracle.dbtools.rt.config.setup;

import java.io.Console;
import java.util.Arrays;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;

class Setting {
	static Setting setting(String messageKey, String confKey,
			String defaultValue) {
		return setting(messageKey, confKey, defaultValue, false);
	}

	static Setting setting(String messageKey, String confKey,
			String defaultValue, boolean isPassword, String... legalValues) {
		return new Setting(messageKey, confKey, defaultValue, isPassword, legalValues);
	}

	String prompt(Console console, String... messageArguments) {
		return prompt(console, null, messageArguments);
	}

	String prompt(Console console, ConfigurationBuilder conf,
			String... messageArguments) {
		StringBuilder text = new StringBuilder();
		// The cast passes the arguments as the varargs array itself, so each one fills its own
		// placeholder in the message.
		String prompt = SetupMessages.format(messageKey, (Object[])messageArguments);
		boolean hasDefault = defaultValue != null;

		text.append(prompt);
		// Example: DB_SERVER_PORT with default 1521 shows the formatted message followed by "
		// [1521]:".
		if (hasDefault) {
			text.append(" [");
			text.append(defaultValue);
			text.append("]");
		}
		text.append(":");
		String value = null;
		while (NullOrEmpty.nullOrEmpty(value)) {
			if (isPassword) {
				value = readPassword(console, text.toString());
			} else {
				value = console.readLine(text.toString());
				// No line at all: the input has ended, and asking again would never get an answer.
				if (value == null) {
					throw new IllegalStateException(SetupMessages.format("NO_ANSWER", prompt));
				}
			}
			// An empty reply takes the default when there is one; without a default the loop asks
			// again.
			if (NullOrEmpty.nullOrEmpty(value) && hasDefault) {
				value = defaultValue;
			}
		}
		// Settings without a conf key, such as the choice questions, are only returned.
		if (confKey != null && conf != null) {
			conf.add(confKey, value);
		}
		return value;
	}

	private String readPassword(Console c, String text) {
		String confirmPrompt = SetupMessages.format("DB_CONFIRM_PWD");
		String doNotMatch = SetupMessages.format("DB_PWD_NOT_MATCH");
		String emptyPassword = SetupMessages.format("DB_PWD_NON_EMPTY");
		char[] first = new char[0];
		try {
			boolean match = false;
			boolean empty = true;
			// Repeats until a non-blank first entry is confirmed by an identical second entry; a
			// blank entry asks again without the confirmation step.
			while (!match) {
				first = c.readPassword(text);
				if (isEmpty(first)) {
					println(c, emptyPassword);
					continue;
				}
				char[] second = c.readPassword(confirmPrompt);
				match = Arrays.equals(first, second);
				if (!match) {
					println(c, doNotMatch);
				}
				// The confirmation array is blanked after each comparison, and the returned value
				// is built before the finally block blanks the first entry.
				Arrays.fill(second, ' ');
			}
			// Joining the char with the String result gives a String: @ followed by the encoded
			// password.
			return '@' + Passwords.goingOut(first);
		} finally {
			Arrays.fill(first, ' ');
		}
	}

	private void println(Console c, String text) {
		c.format(text);
		c.format("%n");
	}

	/**
	 * Returns true for a zero-length array or one holding only whitespace.
	 */
	private boolean isEmpty(char[] text) {
		boolean isWhitespace = true;
		for (int i=0; i < text.length; i++) {
			if (!Character.isWhitespace(text[i])) {
				isWhitespace = false;
				break;
			}
		}
		return isWhitespace;
	}

	private Setting(String messageKey, String confKey, String defaultValue,
			boolean isPassword, String... legalValues) {
		this.messageKey = messageKey;
		this.confKey = confKey;
		// Password settings never keep a default, so an empty password is never filled in
		// automatically.
		this.defaultValue = isPassword ? null : defaultValue;
		this.legalValues = legalValues;
		this.isPassword = isPassword;
	}

	/**
	 * Equality and hashing use confKey, defaultValue, legalValues and messageKey; isPassword is
	 * not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Setting other = (Setting) obj;
		if (confKey == null) {
			if (other.confKey != null) {
				return false;
			}
		} else if (!confKey.equals(other.confKey)) {
			return false;
		}
		if (defaultValue == null) {
			if (other.defaultValue != null) {
				return false;
			}
		} else if (!defaultValue.equals(other.defaultValue)) {
			return false;
		}
		if (!Arrays.equals(legalValues, other.legalValues)) {
			return false;
		}
		if (messageKey == null) {
			if (other.messageKey != null) {
				return false;
			}
		} else if (!messageKey.equals(other.messageKey)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((confKey == null) ? 0 : confKey.hashCode());
		result = prime * result
				+ ((defaultValue == null) ? 0 : defaultValue.hashCode());
		result = prime * result + Arrays.hashCode(legalValues);
		result = prime * result
				+ ((messageKey == null) ? 0 : messageKey.hashCode());
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Setting [messageKey=");
		builder.append(messageKey);
		builder.append(", confKey=");
		builder.append(confKey);
		builder.append(", defaultValue=");
		builder.append(defaultValue);
		builder.append(", legalValues=");
		builder.append(Arrays.toString(legalValues));
		builder.append("]");
		return builder.toString();
	}

	private final String confKey;
	private final String defaultValue;
	private final String[] legalValues;
	private final String messageKey;
	private final boolean isPassword;
}
