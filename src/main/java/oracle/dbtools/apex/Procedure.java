/*
 * Resolves a possibly qualified, possibly synonym-based procedure name to an owner, package and
 * procedure in the Oracle data dictionary, then loads that procedure's named arguments into a map.
 * Lookups are memoized in two levels of TransformCache: the outer one, keyed by JDBC URL, yields
 * an inner cache keyed by URL, schema and name, and a miss in the inner cache constructs a new
 * Procedure. The constructor runs resolveName first, which fills the owner, object and
 * synonym-target fields as side effects of its dictionary queries, and runs load only if
 * resolution succeeds. getProcedure evicts any result whose isValid() is false, so the next call
 * queries the dictionary again.
 */
package oracle.dbtools.apex;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.common.util.TransformCache;
import oracle.jdbc.internal.OracleResultSet;

/**
 * A resolved stored procedure and its arguments, with a per-URL cache of lookups.
 */
public class Procedure {
	  
    /**
     * Miss handler for the outer cache: every URL gets its own fresh inner cache whose misses are
     * resolved by GetProcedure, and the URL argument itself is not used.
     */
    private static final class CacheForURL implements Transform<String, TransformCache<GetProcedureRequest, Procedure>> {

		@Override
		public TransformCache<GetProcedureRequest, Procedure> apply(String url) {
			return new TransformCache<GetProcedureRequest, Procedure>(new GetProcedure());		
		}
    }   
      
	/**
	 * Cache key for one lookup; only the URL, schema and name take part in equals and hashCode, so
	 * requests made through different Connection objects to the same URL share an entry.
	 */
	private static final class GetProcedureRequest {
		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("GetProcedureRequest [jdbcUrl=");
			builder.append(jdbcUrl);
			builder.append(", jdbcSchema=");
			builder.append(jdbcSchema);
			builder.append(", procedureName=");
			builder.append(procedureName);
			builder.append("]");
			return builder.toString();
		}

		/**
		 * Not part of the key; GetProcedure uses it only to run the dictionary queries when the
		 * entry is missing.
		 */
		final Connection conn;
		final String jdbcUrl;
		final String jdbcSchema;
		final String procedureName;

		GetProcedureRequest(final Connection conn, final String jdbcSchema, final String procedureName)
				throws SQLException {
			this.conn = conn;
			// Read from the connection's metadata here, so building a key can itself throw
			// SQLException.
			this.jdbcUrl = conn.getMetaData().getURL();
			this.jdbcSchema = jdbcSchema;
			this.procedureName = procedureName;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((jdbcSchema == null) ? 0 : jdbcSchema.hashCode());
			result = prime * result + ((jdbcUrl == null) ? 0 : jdbcUrl.hashCode());
			result = prime * result + ((procedureName == null) ? 0 : procedureName.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final GetProcedureRequest other = (GetProcedureRequest) obj;
			if (jdbcSchema == null) {
				if (other.jdbcSchema != null)
					return false;
			} else if (!jdbcSchema.equals(other.jdbcSchema))
				return false;
			if (jdbcUrl == null) {
				if (other.jdbcUrl != null)
					return false;
			} else if (!jdbcUrl.equals(other.jdbcUrl))
				return false;
			if (procedureName == null) {
				if (other.procedureName != null)
					return false;
			} else if (!procedureName.equals(other.procedureName))
				return false;
			return true;
		}
	}
	
	/**
	 * Miss handler for an inner cache: it builds and resolves a new Procedure on the request's
	 * connection and returns it whether or not resolution succeeded.
	 */
	private static final class GetProcedure implements  Transform<GetProcedureRequest, Procedure> {
		@Override
		public Procedure apply (GetProcedureRequest request) {
			return new Procedure(request.conn, request.jdbcSchema, request.procedureName);
		}
	}
	
	/**
	 * One inner cache per URL, so a lookup against one database is never answered from another
	 * database's entries.
	 */
	private static final TransformCache<String, TransformCache<GetProcedureRequest, Procedure>> PROCEDURE_CACHES = new TransformCache<String, TransformCache<GetProcedureRequest, Procedure>>(
			new CacheForURL(), false);
		
	// Get stored procedure info
    private static final String PUBLIC_OWNER = "PUBLIC";
    /**
     * Finds a standalone procedure owned by the session user; its one placeholder is the object
     * name, and the owner is taken from the session context so the row has the OWNER column that
     * checkProcedureExist reads.
     */
    private static final String USER_PROCEDURE = "select sys_context('USERENV', 'SESSION_USER') owner, p.object_name object_name, p.procedure_name procedure_name from USER_PROCEDURES p where p.object_name = ? and (p.procedure_name is null)";
    /**
     * Finds a packaged procedure by package and procedure name across every owner visible to the
     * session; resolveName accepts it only when exactly one row matches.
     */
    private static final String PACKAGE_PROCEDURE = "SELECT * FROM SYS.ALL_PROCEDURES WHERE OBJECT_NAME = ? AND PROCEDURE_NAME = ?";
    private static final String OWNER_PACKAGE_PROCEDURE ="SELECT * FROM SYS.ALL_PROCEDURES WHERE OWNER = ? AND OBJECT_NAME = ? AND PROCEDURE_NAME = ?";

    private static final String ALL_SYNONYMS = "SELECT * FROM SYS.ALL_SYNONYMS WHERE (OWNER = ?) AND (SYNONYM_NAME = ?)";
    private static final String USER_SYNONYMS = "SELECT * FROM USER_SYNONYMS WHERE SYNONYM_NAME = ?";
    /**
     * Standalone procedures have a null PROCEDURE_NAME in this view, so they are matched on
     * OBJECT_NAME alone.
     */
    private static final String STANDALONE_PROCEDURE = "SELECT * FROM SYS.ALL_PROCEDURES WHERE (OWNER = ?) AND (OBJECT_NAME = ?)  AND (PROCEDURE_NAME IS NULL)";
    
    /**
     * Same as the three-argument form, with monitor logging turned off.
     */
    public static Procedure getProcedure(final ModApexContext ctx, final String name) throws SQLException, IOException {
    	return getProcedure(ctx, name, false);
    }
    
    /**
     * Get a procedure from the cache, or load it into the cache if we had a
     * cache miss.
     * @param ctx
     * @param name - the procedure name, possibly qualified. We may need to check for synonyms
     * @param isLogging - When true, monitor info is recorded on the request
     */
	public static Procedure getProcedure( final ModApexContext ctx, final String name, boolean isLogging )throws SQLException, IOException {
		Procedure proc = null;
		final Connection conn = ctx.getConnection();
		final String URL = conn.getMetaData().getURL();
		if (ctx.isMonitorInfo() && isLogging)
			ctx.getRequest().setMonitorInfo("Procedure");
		// Outer lookup by URL; the inner cache then either returns a stored Procedure or
		// constructs one, which runs the dictionary queries on this connection.
		final TransformCache<GetProcedureRequest, Procedure> cache = PROCEDURE_CACHES.apply(URL);
		if (cache != null) {
			// The key's schema is the JDBC principal's name, so the same procedure name can
			// resolve differently for different principals.
			final GetProcedureRequest procedureRequest = new GetProcedureRequest(conn, ctx.jdbcPrincipal().getName(),
					name);
			proc = cache.apply(procedureRequest);
			// The caller still receives this invalid instance, but removing it means the next call
			// with the same key starts a fresh resolution.
			if (!proc.isValid()) {
				cache.remove(procedureRequest);
				// we don't want to persist unsuccessful lookups.
			}
		}
		// An invalid procedure always has an empty argument map, so in that case the reported
		// count is 0.
		if ((ctx.isDebug() || ctx.isMonitorInfo()) && proc != null && proc.params != null) { 
			if (ctx.isDebug())
				ctx.debug("*** Total number of arguments: " + proc.params.size() + " ");
			if (ctx.isMonitorInfo() && isLogging)
				ctx.getRequest().setMonitorInfo("Args: " + proc.params.size() + " ");
		}
		return proc;
	}

	/**
	* Remove a procedure from the cache and load it again.
	* @param ctx
	* @param name
	*/
	public static boolean reloadProcedure(final ModApexContext ctx, final String name)throws SQLException, IOException {
		// Builds the same key as getProcedure, so this removes and replaces exactly the entry that
		// getProcedure would read.
		final Connection conn = ctx.getConnection();
		final String URL = conn.getMetaData().getURL();
		final TransformCache<GetProcedureRequest, Procedure> cache = PROCEDURE_CACHES.apply(URL);
		if (cache != null) {
			final GetProcedureRequest req = new GetProcedureRequest(conn, ctx.jdbcPrincipal().getName(), name);
			cache.remove(req);
			// The apply after remove always misses, which forces a new resolution; the return
			// value only reflects whether apply returned an object, not isValid(), and unlike
			// getProcedure an invalid result is not evicted here.
			final Procedure proc = cache.apply(req);
			return proc != null;
		}
		return false;
	}

    /**
     * Arguments are keyed by each Argument's getCol() value, and a later row with the same key
     * replaces the earlier one.
     */
    private final Map<String, Argument> params = new HashMap<>();
    private final String _rawName;
	/**
	 * _owner, _objectName and _proc are overwritten by every row that checkProcedureExist reads,
	 * and _tableOwner and _tableName by every row that checkSynonym reads, so after a multi-row
	 * query they hold the last row's values.
	 */
	private String _owner;
	private String _pkgName;
	private String _proc;
	private String _tableOwner;
	private String _tableName;
	private String _objectName;

    /**
     * Set only by load, once the argument query has executed, so it stays false when the name
     * could not be resolved or the query failed to run.
     */
    private boolean _valid = false;	    
    
    /**
     * 
     * @param conn
     * @param jdbcUserName - current jdbc user name
     * @param name - maybe user entered. may be upper/lower case
     */
    public Procedure(Connection conn, final String jdbcUserName, final String name) {
    	// Kept verbatim in the caller's case; resolveName upper-cases the parts before using them
    	// in queries.
    	_rawName = name;
    	// Argument loading is skipped when the name cannot be resolved, which leaves the object
    	// invalid with no parameters.
    	if (resolveName(conn, jdbcUserName)) {
    		load(conn );
    	}
	}

    public String name() {
    	return _rawName;
    }
    
    /**
     * Returns the set of parameter names of the procedure. 
     * The result is lower-case (even when the underlying DB data is upper case).
     */
    public Set<String> parameterNames() {    
        // Keys that differ only in case collapse into one lower-case entry, and the order follows
        // the HashMap's iteration order rather than the order in which the arguments are declared.
        final Set<String> parameterNames = new LinkedHashSet<>(params.keySet().size());
        for(String key:params.keySet()) {
            parameterNames.add(key.toLowerCase());
        }
        return parameterNames;    
    }
    
    /**
     * Splits the raw name on dots and chooses the dictionary lookups by part count, returning
     * false for any other count. On success _owner, _proc and _pkgName are ready for load, with
     * _pkgName empty for a standalone procedure.
     */
    private boolean resolveName(final Connection conn, final String jdbcUserName) {
		String owner, objectName, procName;
		boolean found = false;

		// [1] if package is qualified
		String[] parts = _rawName.split("\\.");
		
	    // Example: "hr.emp_pkg.add_emp" binds HR, EMP_PKG and ADD_EMP; a hit sets _owner to HR,
	    // _objectName to EMP_PKG and _proc to ADD_EMP, and the object name then becomes the
	    // package name.
	    if (parts.length == 3) {
	        owner = parts[0].toUpperCase();
	        objectName = parts[1].toUpperCase();
	        procName = parts[2].toUpperCase();
	        if (isProcedureExist(conn, OWNER_PACKAGE_PROCEDURE, owner, objectName, procName)) {
	        	_pkgName = _objectName; // procedure or function in the package for the form package.function or package.procedure
	        	return true;
	        }	
	        else {
	        	return false;
	        }

	    }
	            
	    // [2] maybe it's a synonym, but we don't know owner, object_name or procedure_name yet.
	    // Found, so to fully quantify everything, owner, object name, pkg, procname
	    else if (parts.length == 2) {
	        objectName = parts[0].toUpperCase();
	        procName = parts[1].toUpperCase();
	        
	        // A public synonym for the first part takes precedence; its target owner and name,
	        // left in _tableOwner and _tableName, are then searched as a package holding procName.
	        if (checkSynonym(conn, ALL_SYNONYMS, PUBLIC_OWNER, objectName)) { // ALL_SYNONYMS = "SELECT * FROM SYS.ALL_SYNONYMS WHERE (OWNER = ?) AND (SYNONYM_NAME = ?)";
         		// Is procedure in the package                    
         		found = isProcedureExist(conn, OWNER_PACKAGE_PROCEDURE, _tableOwner, _tableName, procName);
         		// if packagename not found, try table synonym
         		if (! found && checkSynonym(conn, ALL_SYNONYMS, _tableOwner, _tableName)) {
         			// Here checkSynonym has replaced _tableOwner and _tableName with the target of
         			// a synonym owned by the first target's owner, so this search follows one more
         			// synonym hop.
         			found = isProcedureExist(conn, OWNER_PACKAGE_PROCEDURE, _tableOwner, _tableName, procName);
         		} 
	        }
	        else if(checkSynonym(conn, USER_SYNONYMS, objectName, null)) { // USER_SYNONYMS = "SELECT * FROM USER_SYNONYMS WHERE SYNONYM_NAME = ?";
	        	// [3] the first part is a private synonym
	            found = isProcedureExist(conn, OWNER_PACKAGE_PROCEDURE, _tableOwner, _tableName, procName); // OWNER_PACKAGE_PROCEDURE = "SELECT * FROM SYS.ALL_PROCEDURES WHERE OWNER = ? AND OBJECT_NAME = ? AND PROCEDURE_NAME = ?";
	            // the synonym's target may itself be a synonym of the current user
	            if (!found && checkSynonym(conn, USER_SYNONYMS, _tableName, null)) {
	            	 // The private synonym's target name is itself a private synonym of the
	            	 // session user, so the package is searched under the JDBC user as owner, with
	            	 // _tableName now holding the second synonym's target.
	            	 found = isProcedureExist(conn, OWNER_PACKAGE_PROCEDURE, jdbcUserName, _tableName, procName);
	            	 if (found) {
	            		 System.out.println("==== Procedure.resolveName() USER SYNONYM contains another synonym in table_name, FOUND: synonym="+objectName+" user="+jdbcUserName+" _tableName="+_tableName);
	            	 }
	            }
	        }
	        else {
	            // [4]  Maybe they're not using synonyms.  First arg may be the package name 
	            int totalProcs = checkProcedureExist(conn, PACKAGE_PROCEDURE, objectName, procName, null);        	
	        	// Exactly one match across all owners is required; zero or several matches fall
	        	// through to the standalone check below.
	        	if (totalProcs == 1) {
	        			found = true;                      		
	        	} 
	        }
		    // A match counts only when the owner, object name and procedure name were all read
		    // from the matching row.
		    if (found && _owner != null && _objectName != null && _proc != null) {
		    	_pkgName = _objectName;
		    	return true;
		    }
		    
	    	// [5] last resort: check for a stand-alone procedure of the form owner.procedure
		    owner = parts[0].toUpperCase();
	        objectName = parts[1].toUpperCase();
	        found = isProcedureExist(conn, STANDALONE_PROCEDURE, owner, objectName, null);
	        if (found) {
	        	// The empty package name makes load use the query without a package filter, and
	        	// because PROCEDURE_NAME is null for standalone rows, the object name is used as
	        	// the procedure name.
	        	_pkgName = "";
	        	_proc = _objectName; // _proc gets the actual object name
	        }
	        return found;
	        
	    // [6] only 1 arg, so there's no package.
	    // The procedure may be the user's own, or there may be a public synonym
	    } else if (parts.length == 1) {
	        objectName = parts[0].toUpperCase();
	        // check if it is a synonym
	        if (checkSynonym(conn, ALL_SYNONYMS, PUBLIC_OWNER, objectName)) {
	        	found = isProcedureExist(conn, STANDALONE_PROCEDURE, _tableOwner, _tableName, null);
	  			if (found) {
	  	        	_pkgName = ""; // it's stand-alone procedure
	  	        	_proc = _objectName;
	  			}
	        } 
	        else {
	        	int totalProcs = checkProcedureExist(conn, USER_PROCEDURE, objectName, null, null);
	  			if (totalProcs == 1) {
	        			found = true;           
		        		_pkgName = "";  		
		        		_proc = _objectName;           		
	        	}
	        }     
	        return found;		      
    	}   	
		// Reached when splitting yields no parts or more than three.
		return false;
	}
    
    /**
     * Runs the argument query for the resolved owner, package and procedure, and stores one
     * Argument for each returned row.
     */
    private void load(final Connection conn){   
        ResultSet rs = null;
	try {		
            rs = getProcedureColumns(conn, _pkgName, _owner, _proc);
        	
        	// Marked valid once the query has executed and before any rows are read, so a
        	// procedure with no named arguments is valid with an empty map.
        	if (!_valid) {
        		_valid = true;
        	}
                
            while (rs.next()) {
               final Argument argument = new Argument(rs);
               params.put(argument.getCol(), argument);
            }		                          

	} catch (SQLException e) {
            // Failures are logged, not thrown, so the constructor always completes; a failure in
            // getProcedureColumns leaves the object invalid, while a failure while reading rows
            // keeps it valid with the arguments read so far.
            JDBCException.checkForDbLimitExceeded(e);
            LOG.severe(e);
        } finally {
            if (rs != null)
                Closeables.close(rs);
	}  		
    }
  
    public boolean isValid() {
        return _valid;
    }	
    
    /**
     * The lookup is case-sensitive on the stored key, so a lower-cased name from parameterNames()
     * matches only if the stored key is already lower case.
     */
    public Argument getArgument(final String name) { 
        return params.get(name); 
    }	
	
	// Check if procedure exist
  	private boolean isProcedureExist(final Connection conn, final String sql, final String value1, final String value2, final String value3) {
		// Any number of rows above zero counts as existing; the rule that exactly one row must
		// match applies only where callers use checkProcedureExist directly.
		int totalProcs = checkProcedureExist(conn, sql, value1, value2, value3);
                if (totalProcs > 0)
                    return true;					
  		else 
                    return false;                
	} 

	/**
	 * Runs one dictionary query and returns its row count, copying the OWNER, OBJECT_NAME and
	 * PROCEDURE_NAME of each row into the fields so that the last row wins. A null value2 or
	 * value3 is not bound, so callers pass null exactly for the placeholders the query lacks; any
	 * exception is logged and counts as zero rows.
	 */
	private int checkProcedureExist(final Connection conn, final String sql, final String value1, final String value2, final String value3) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int totalProc = 0;


		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, value1);
			
			if (value2 != null)
				stmt.setString(2, value2);
			if (value3 != null)
				stmt.setString(3, value3);

			rs = stmt.executeQuery();
			while (rs.next()) {
				_owner = rs.getString("OWNER");
				_objectName = rs.getString("OBJECT_NAME");
				_proc = rs.getString("PROCEDURE_NAME");                                
				++totalProc;
			}

		} catch (Exception e) {
                    LOG.info(e);
                    return 0;
		} finally {
                    Closeables.close(rs, stmt);
		}

		return totalProc;		
	}
  	
    /**
     * Follows the same pattern for the synonym views: each row's TABLE_OWNER and TABLE_NAME
     * overwrite _tableOwner and _tableName, and the result is true if any row was read. Failures
     * are logged, not thrown, and the result then reflects only the rows read before the failure.
     */
    private boolean checkSynonym(final Connection conn, final String sql, final String value1, final String value2) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            boolean found = false;
                    
            try {
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, value1);
                
                if (value2 != null)
                	stmt.setString(2, value2);
                
                rs = stmt.executeQuery();
                
                while (rs.next()) {
                	_tableOwner = rs.getString("TABLE_OWNER");
                	_tableName = rs.getString("TABLE_NAME");
                	found = true;
                }
            } catch (SQLException e) {
                 JDBCException.checkForDbLimitExceeded(e);
                 LOG.warning(e);
            } catch (Exception e) {
                 LOG.warning(e);
            } finally {
                Closeables.close(rs, stmt);
            }
            
            return found;		
    } 

        
    /**
     * Returns an open result set of the procedure's named arguments; the caller owns it, and
     * because of closeStatementOnClose, closing it also closes the statement.
     */
    private static ResultSet getProcedureColumns(final Connection conn, final String pkgName, final String owner, final String proc) throws SQLException {
        // Each listed data type name is mapped to a numeric code, with one shared code for every
        // other name; OBJECT types report owner.type as the type name, precision falls back to
        // data_length when data_precision is null, and nullable is always 'YES'.
        String sqlProc =  "SELECT \n DECODE(data_type, 'CHAR', 1, 'VARCHAR2', 12, 'NUMBER', 3, 'LONG', -1, 'DATE', 93, " +
                        " 'RAW', -3, 'LONG RAW', -4, 'TIMESTAMP', 93, 'TIMESTAMP WITH TIME ZONE', -101, " + 
                        " 'TIMESTAMP WITH LOCAL TIME ZONE', -102, 'INTERVAL YEAR TO MONTH', -103, " + 
                        " 'INTERVAL DAY TO SECOND', -104, 'BINARY_FLOAT', 100, 'BINARY_DOUBLE', 101, " +
                        " 1111) AS data_type," +
                        "\n DECODE(data_type, 'OBJECT', type_owner || '.' || " + 
                        " type_name, data_type) AS type_name," +  
                        "\n DECODE (data_precision, NULL, " + 
                        " data_length, data_precision) AS precision," + 
                        "\n data_length AS length, " +                     
                        " data_scale  AS scale," + // aka data scale
                        "\n 'YES' AS nullable, argument_name AS column_name" +
                        "\n FROM all_arguments WHERE argument_name is not null and owner = ? /*OWNER*/" + 
                        "\n AND object_name =? /*PROC*/";

        // Returns the same columns with an extra package filter; the procedure name binds to
        // object_name and the package name to package_name.
        String sqlPackage = "SELECT \n DECODE(data_type, 'CHAR', 1, 'VARCHAR2', 12, 'NUMBER', 3, 'LONG', -1, 'DATE', 93, " +
                        " 'RAW', -3, 'LONG RAW', -4, 'TIMESTAMP', 93, 'TIMESTAMP WITH TIME ZONE', -101, " + 
                        " 'TIMESTAMP WITH LOCAL TIME ZONE', -102, 'INTERVAL YEAR TO MONTH', -103, " + 
                        " 'INTERVAL DAY TO SECOND', -104, 'BINARY_FLOAT', 100, 'BINARY_DOUBLE', 101, " +
                        " 1111) AS data_type," +
                        "\n DECODE(data_type, 'OBJECT', type_owner || '.' || " + 
                        " type_name, data_type) AS type_name," +  
                        "\n DECODE (data_precision, NULL, " + 
                        " data_length, data_precision) AS precision," + 
                        "\n data_length AS length, " +                     
                        " data_scale  AS scale," + // aka data scale
                        "\n 'YES' AS nullable, argument_name AS column_name" +
                        "\n FROM all_arguments WHERE argument_name is not null and owner = ? /*OWNER*/" + 
                        "\n AND object_name =? /*PROC*/ AND package_name =? /*PKG_NAME*/";
        ResultSet rs = null;
        
        PreparedStatement stmt = null;


        // hasPackage is checked again below, which keeps the chosen SQL and the third bind in
        // step.
        if (hasPackage(pkgName)) {
            stmt =  conn.prepareStatement(sqlPackage);
        }
        else {
            stmt =  conn.prepareStatement(sqlProc);
        }
        try {
            stmt.setString(1, owner);
            stmt.setString(2, proc);
            
            if (hasPackage(pkgName))
                stmt.setString(3, pkgName); // package name arg

            // The cast requires the driver to return the Oracle internal OracleResultSet type.
            rs = stmt.executeQuery();
            ((OracleResultSet)rs).closeStatementOnClose();
            return rs;
        } catch (SQLException | RuntimeException e) {
            // No result set closes the statement, so it is closed here.
            Closeables.close(rs, stmt);
            throw e;
        }
    } 

    private static boolean hasPackage(final String pkgName) {
        // An empty or blank name, as set for standalone procedures, selects the query without a
        // package filter.
        return pkgName != null && !pkgName.trim().isEmpty();
    }

    private static final Log LOG = Log.get(Procedure.class);
}
