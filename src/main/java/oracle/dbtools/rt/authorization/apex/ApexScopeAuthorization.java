/*
 * Decides whether a principal may use a scope by running an account-privilege query in a JDBC
 * transaction opened as the listener principal derived from the caller. authorize binds the scope
 * identifiers and the principal's name, then treats any returned row as READ_WRITE. When no row
 * matches, or the connection pool fails, it returns PRINCIPAL_UNKNOWN. SQL errors are rethrown
 * wrapped in JDBCException. The class is registered as a ScopeAuthorizationPolicy service with
 * priority 3.
 */
package oracle.dbtools.rt.authorization.apex;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.jdbc.JDBCQuery;
import oracle.dbtools.common.jdbc.JDBCTransaction;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.rt.authorization.AuthorizationPolicy;
import oracle.dbtools.rt.authorization.BaseScopeAuthorizationPolicy;
import oracle.dbtools.rt.authorization.ScopeAuthorizationPolicy;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.resource.templates.jdbc.ApexListenerJDBCPrincipal;

@Service( provides = ScopeAuthorizationPolicy.class, priority = 3 )
public class ApexScopeAuthorization extends BaseScopeAuthorizationPolicy {

	@Reference
	private JDBCCallProvider jdbc;

	@Override
	protected AuthorizationPolicy.Access authorize(CompoundPrincipal principal, TenantIdentifier scopeId) {
		// The database work runs as the listener principal, not as the user; the user's name only
		// reaches the query as the user_id bind value.
		JDBCPrincipal apexListener = ApexListenerJDBCPrincipal.apexListener(principal);
		JDBCQuery call = null;
		JDBCTransaction txn = null;
		Iterator<ResultRow> matches = null;
		try {
			txn = jdbc.transaction(apexListener);
			call = jdbc.query(txn, IS_USER_AUTHORIZED_STMT, true);

			Map<String, Object> params = new HashMap<String, Object>();
			// Fills the identifier binds that keyParameter declared on the statement; the query
			// text expects them as :tenant_id and :id.
			JDBCIdentifiers.bind(params, principal, scopeId);

			params.put("user_id", principal.getName());
			call.bind(params);
			
			matches = call.execute();
			// One row is enough to grant access, and its is_authorized column is never read.
			if ( matches.hasNext() ) {
				return AuthorizationPolicy.Access.READ_WRITE;
			}
		} catch (SQLException e) {
			throw JDBCException.wrap(e);
		} catch (ConnectionPoolException e) {
			// A pool failure is only logged at FINE level, and control falls through to
			// PRINCIPAL_UNKNOWN instead of failing the request.
			LOG.fine(e);
		} finally {
			Closeables.close(matches, call);
		}
		return AuthorizationPolicy.Access.PRINCIPAL_UNKNOWN;
	}
	
	/**
	 * user_name is compared with upper(:user_id), so the principal's name is upper-cased before
	 * matching the stored names.
	 */
	private static final String IS_USER_AUTHORIZED = 
			"select 1 is_authorized from wwv_flow_rt$apex_account_privs\n" + 
			"where security_group_id = :tenant_id\n" + 
			"  and privilege_id      = :id\n" + 
			"  and user_name         = upper(:user_id)\n" ;
	/**
	 * Adds user_id to the key parameters, because this query also filters on the user.
	 */
	private static final Statement IS_USER_AUTHORIZED_STMT = JDBCIdentifiers.keyParameter(
			StatementBuilder.query().append(IS_USER_AUTHORIZED)
	).parameter("user_id").build();

	private static final Log LOG = Log.get(ApexScopeAuthorization.class);
}
