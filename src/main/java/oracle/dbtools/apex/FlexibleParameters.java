/*
 * Calls a named database procedure with every request parameter passed as two parallel string
 * arrays, names and values, and commits in the same anonymous block. execute prepares the block,
 * binds through bindParameters, runs it and records the execution time on the request. When the
 * failure message carries PLS-00306, Procedure.reloadProcedure is called and the same statement is
 * rebound and run once more; any other SQL error is rethrown. The statement is closed on every
 * path.
 */
package oracle.dbtools.apex;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.dbtools.common.jdbc.JDBCArrays;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.LongestString;
import oracle.dbtools.common.util.Template;

public class FlexibleParameters {

    /**
     * The procedure name is spliced into the SQL text itself; only the two arrays are bind
     * variables, so every call has exactly two arguments.
     */
    private static final Template EXEC = new Template( "begin\n{rawProc}(?,?);commit;\nend;\n" );

    public static void execute( ModApexContext ctx ) throws SQLException, IOException {
        String rawProc = ctx.getProcedureName();

        CallableStatement stmt = null;

        try {
            ctx.startTimer( "Parse" );
            String sql = EXEC.encode( "rawProc", rawProc );
            stmt = ctx.getConnection().prepareCall( sql );
            ctx.printElapsedTime( "Parse" );

            if ( ctx.isDebug() ) {
                ctx.debug( "\n-----\n" + sql + "\n" );
            }

            bindParameters( ctx, stmt );
            ctx.startTimer("Exec");
            stmt.execute();
            ctx.getRequest().setDBTime(ctx.getElapsedTime("Exec"));
            ctx.printElapsedTime( "Exec" );

        } catch ( SQLException e ) {
            JDBCException.checkForDbLimitExceeded(e);
            // The code is matched only past index 0 of the message; the retry is timed under its
            // own timer, and a SQLException thrown by the retry leaves this method uncaught.
            if ( e.getMessage().indexOf( "PLS-00306" ) > 0 ) {
                if ( ctx.isDebug() ) {
                    ctx.debug( "\n#### Error occurred in Signature for procedure: " + rawProc + ". Reloading... \n" );
                }
                ctx.startTimer( "ReloadBindExec" );
                Procedure.reloadProcedure( ctx, rawProc );

                // stmt is null only when prepareCall failed, in which case the reload still runs
                // but nothing is executed again.
                if ( stmt != null ) {
                    stmt.clearParameters();
                    bindParameters( ctx, stmt );

                    stmt.execute();
                }
                ctx.getRequest().setDBTime(ctx.getElapsedTime("ReloadBindExec"));
                ctx.printElapsedTime( "ReloadBindExec" );

            } else {
                throw( e );
            }
        } finally {
            Closeables.close( stmt );
        }
    }

    private static void bindParameters( ModApexContext ctx, CallableStatement stmt ) throws SQLException {
        List<String> names = new ArrayList<String>();
        List<String> values = new ArrayList<String>();

        LongestString longestName = new LongestString();
        LongestString longestValue = new LongestString();

        Collection<String> paramNames = ctx.getParameterNames();

        // A multi-valued parameter repeats its name, so the two lists stay aligned by index: a=1
        // and b=2,3 give names [a,b,b] and values [1,2,3]; the longest of each is tracked over all
        // pairs and passed with its list.
        for ( String name : paramNames ) {
            for( String value: ctx.getParameterValues( name ) ) {
                longestName.string( name );
                longestValue.string( value );
              
                names.add( name );
                values.add(value);
            }
        }

        JDBCArrays.setStringArray( stmt, 1, longestName.longest(), names );
        JDBCArrays.setStringArray( stmt, 2, longestValue.longest(), values );
    }
}
