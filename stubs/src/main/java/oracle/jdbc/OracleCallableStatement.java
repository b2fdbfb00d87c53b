/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.OracleCallableStatement (not the maker's
 * code): the members that the project calls. The stand-in database's calls implement it.
 */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.BFILE;
import oracle.sql.BLOB;

public interface OracleCallableStatement extends CallableStatement {

    /**
     * Binds a PL/SQL index-by table: the first currentLength elements of the array.
     */
    void setPlsqlIndexTable(int index, Object array, int maxLength, int currentLength, int elementSqlType, int elementMaxLength) throws SQLException;

    BFILE getBFILE(int index) throws SQLException;

    BLOB getBLOB(int index) throws SQLException;
}
