/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.BFILE (not the maker's code): a file of a
 * directory of the stand-in database's server, read from this machine.
 */
package oracle.sql;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class BFILE {

    public BFILE(File file) {
        this.file = file;
    }

    public InputStream getBinaryStream() throws SQLException {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new SQLException("ORA-22288: file or LOB operation FILEOPEN failed: " + file, "22288", 22288, e);
        }
    }

    private final File file;
}
