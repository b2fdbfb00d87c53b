/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.BLOB (not the maker's code): a binary LOB of
 * the stand-in database, held in memory. Positions count from 1.
 */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

public class BLOB implements Blob {

    public BLOB(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public long length() {
        return bytes.length;
    }

    @Override
    public byte[] getBytes(long position, int length) {
        byte[] part = new byte[Math.min(length, bytes.length - (int) position + 1)];
        System.arraycopy(bytes, (int) position - 1, part, 0, part.length);
        return part;
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public InputStream getBinaryStream(long position, long length) {
        return new ByteArrayInputStream(bytes, (int) position - 1, (int) length);
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        // Searching is not supported in this stub, unlike the Oracle driver's BLOB, which finds
        // the pattern.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int setBytes(long position, byte[] part) throws SQLException {
        // Writing fails in this stub, unlike the Oracle driver's BLOB, which can change the LOB.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int setBytes(long position, byte[] part, int offset, int len) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public OutputStream setBinaryStream(long position) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void truncate(long len) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void free() {
    }

    private final byte[] bytes;
}
