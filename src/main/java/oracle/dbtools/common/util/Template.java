/*
 * Fills {name} placeholders by scanning the text with PLACEHOLDER and replacing each match with
 * the value under its name, leaving the match unchanged when no value is given.
 */
package oracle.dbtools.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text with {name} placeholders. A placeholder without a value stays as it is.
 */
public class Template {

	public Template(String text) {
		this.text = text;
	}

	public String encode(Map<String, String> values) {
		Matcher m = PLACEHOLDER.matcher(text);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			String value = values.get(m.group(1));
			// quoteReplacement keeps $ and backslash in values literal; for example "Hi {who},
			// {x}" with who=world gives "Hi world, {x}".
			m.appendReplacement(b, Matcher.quoteReplacement(value == null ? m.group() : value));
		}
		m.appendTail(b);
		return b.toString();
	}

	/**
	 * Arguments alternate name and value.
	 */
	public String encode(String... namePairs) {
		Map<String, String> values = new HashMap<String, String>();
		// An unpaired last name is ignored, and a later pair overwrites an earlier one of the same
		// name.
		for (int i = 0; i + 1 < namePairs.length; i += 2) {
			values.put(namePairs[i], namePairs[i + 1]);
		}
		return encode(values);
	}

	private final String text;

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}\\s]+)\\}");
}
