/*
 * Builds one comma-separated line from an array of values, quoting only the values that need it.
 */
package oracle.dbtools.rt.csv;

/**
 * Values joined with commas; a value holding a comma or a quote is quoted, its quotes doubled.
 */
public abstract class CommaSeparatedValues {

	public static String string(String[] values) {
		StringBuilder text = new StringBuilder();
		for (String value : values) {
			if (text.length() > 0) {
				text.append(',');
			}
			// For example, say "hi" becomes "say ""hi""", and a,b becomes "a,b".
			text.append(value.indexOf(',') >= 0 || value.indexOf('"') >= 0 ? '"' + value.replace("\"", "\"\"") + '"' : value);
		}
		return text.toString();
	}

	private CommaSeparatedValues() {
	}
}
