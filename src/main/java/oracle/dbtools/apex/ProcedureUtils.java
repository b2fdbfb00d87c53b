/*
 * Runs each given text as one PL/SQL statement, in array order, inside an anonymous block on the
 * context's connection. The first failure is logged, marks the request as in error and is
 * rethrown, so later entries are not run.
 */
package oracle.dbtools.apex;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.Date;

import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Log;

public class ProcedureUtils {
            
    private static final Log LOG = Log.get(ProcedureUtils.class);
     
    /**
     * The %s receives the entry verbatim; for example, "pkg.init" becomes a block whose only
     * statement is "pkg.init;".
     */
    private static final String CALL_PROCEDURE = "declare \n"
        + "begin \n"
        + "  %s;\n" 
        + "end;";

    public static void execute(String[] procedures, ModApexContext ctx) throws SQLException, IOException {
        // A null array runs nothing, and an empty array likewise runs nothing.
        if (procedures == null)
                return;
        String sql = null;
        for (String procedureName : procedures) { 
            sql = String.format(CALL_PROCEDURE, procedureName);
            if (ctx.isDebug())
            	ctx.debug("\n ProcedureUtils.execute(): \n"+ sql);
            CallableStatement stmt = null;
            try {
                stmt = ctx.getConnection().prepareCall(sql);
                stmt.execute();
            } catch (IOException e) {
                    String errMsg = "Executing procedure failed for " + procedureName + "\n";
                    ctx.getRequest().setError(true, errMsg, new Date());
                    LOG.severe(errMsg);
                    throw e;
            }
            catch (SQLException e) {
                JDBCException.checkForDbLimitExceeded(e);
                String errMsg = "Executing procedure failed for " + procedureName + "\n";
                ctx.getRequest().setError(true, errMsg, new Date());
                LOG.severe(errMsg);
                throw e;
            }
            finally {
                    // Each statement is closed after its own call, whether that call succeeded or
                    // failed.
                    Closeables.close(stmt);
            }
        }
    }

}
