/*
 * Scans SQL once, left to right, copying skipped regions whole and collecting bind names; each
 * public method parses the text afresh.
 */
package oracle.dbtools.common.stmt;

import java.util.ArrayList;
import java.util.List;

/**
 * The :name bind variables of SQL text, outside its literals, quoted names and comments, and
 * the text with each turned into a JDBC '?'.
 */
public final class SqlBinds {

    /**
     * The bind variables, lower-cased, in order of appearance; repeated ones repeat.
     */
    public static List<String> names(String sql) {
        return new SqlBinds(sql).names;
    }

    /**
     * The text with each bind variable replaced by '?'.
     */
    public static String jdbc(String sql) {
        return new SqlBinds(sql).jdbc.toString();
    }

    private SqlBinds(String sql) {
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            int end = i + 1;
            if (c == '\'' || c == '"') {
                // A literal or quoted name runs to the next identical quote. In 'it''s' the
                // doubled quote just closes and reopens it, so the whole literal is still skipped;
                // an unclosed one runs to the end.
                end = sql.indexOf(c, i + 1);
                end = end == -1 ? sql.length() : end + 1;
            } else if (sql.startsWith("--", i)) {
                // The newline itself is left for the next pass, so it is copied as ordinary text.
                end = sql.indexOf('\n', i);
                end = end == -1 ? sql.length() : end;
            } else if (sql.startsWith("/*", i)) {
                end = sql.indexOf("*/", i + 2);
                end = end == -1 ? sql.length() : end + 2;
            } else if (c == ':' && i + 1 < sql.length() && Character.isJavaIdentifierStart(sql.charAt(i + 1))
                    && (i == 0 || sql.charAt(i - 1) != ':')) {
                // A bind is a colon followed by an identifier start and not preceded by another
                // colon, so "::x" gives none. Its name runs over identifier characters and '#'.
                // For "a = :Id or b = ':x'", names gives [id] and jdbc gives "a = ? or b = ':x'".
                while (end < sql.length() && (Character.isJavaIdentifierPart(sql.charAt(end)) || sql.charAt(end) == '#')) {
                    end++;
                }
                names.add(sql.substring(i + 1, end).toLowerCase());
                jdbc.append('?');
                i = end;
                continue;
            }
            jdbc.append(sql, i, end);
            i = end;
        }
    }

    private final List<String> names = new ArrayList<String>();
    private final StringBuilder jdbc = new StringBuilder();
}
