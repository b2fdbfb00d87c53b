/*
 * Accumulates the greatest length among the strings passed to string; null is ignored, and the
 * result is 0 when nothing longer has been seen.
 */
package oracle.dbtools.common.util;

/**
 * Keeps the length of the longest of the strings it is shown.
 */
public class LongestString {

	public void string(String text) {
		if (text != null && text.length() > longest) {
			longest = text.length();
		}
	}

	public int longest() {
		return longest;
	}

	private int longest;
}
