/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.CLOB (not the maker's code): a character LOB
 * of the stand-in database, held in memory. Positions count from 1.
 */
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

public class CLOB implements Clob {

    public CLOB(String text) {
        this.text = text;
    }

    @Override
    public long length() throws SQLException {
        return text.length();
    }

    public long getLength() throws SQLException {
        return length();
    }

    @Override
    public String getSubString(long position, int length) throws SQLException {
        int start = (int) position - 1;
        return text.substring(start, Math.min(text.length(), start + length));
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        return new StringReader(text);
    }

    @Override
    public Reader getCharacterStream(long position, long length) throws SQLException {
        return new StringReader(getSubString(position, (int) length));
    }

    @Override
    public InputStream getAsciiStream() {
        return new java.io.ByteArrayInputStream(text.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    /**
     * -1 when the text does not hold the pattern at or after the position.
     */
    @Override
    public long position(String pattern, long start) throws SQLException {
        int found = text.indexOf(pattern, (int) start - 1);
        return found == -1 ? -1 : found + 1;
    }

    @Override
    public long position(Clob pattern, long start) throws SQLException {
        return position(pattern.getSubString(1, (int) pattern.length()), start);
    }

    @Override
    public void free() {
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public int setString(long position, String str) throws SQLException {
        // Writing fails in this stub, unlike the Oracle driver's CLOB, which can change the text
        // of the LOB.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int setString(long position, String str, int offset, int len) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public OutputStream setAsciiStream(long position) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Writer setCharacterStream(long position) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void truncate(long len) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    private final String text;
}
