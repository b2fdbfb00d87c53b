/*
 * Finds the role that a scope requires and checks whether the principal holds it. A query in a
 * JDBC transaction opened as the listener principal reads the privilege's group_name for the
 * tenant. The first row's value goes to RoleMappers.isPrincipalInRole. A held role gives
 * READ_WRITE and a missing one gives NONE. No matching row leaves PRINCIPAL_UNKNOWN. SQL errors
 * are rethrown wrapped in JDBCException. It is registered with priority 2.
 */
package oracle.dbtools.rt.authorization.apex;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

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
import oracle.dbtools.rt.authorization.RoleMappers;
import oracle.dbtools.rt.authorization.ScopeAuthorizationPolicy;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;
import oracle.dbtools.rt.resource.templates.jdbc.ApexListenerJDBCPrincipal;

@Service( provides = ScopeAuthorizationPolicy.class, priority = 2 )
public class IDMScopeAuthorization extends BaseScopeAuthorizationPolicy {

	@Reference
	private JDBCCallProvider jdbc;
	@Reference
	private RoleMappers roles;
	
	@Override
	protected AuthorizationPolicy.Access authorize(CompoundPrincipal principal, TenantIdentifier scopeId) {
		// This stays the result only when the query returns no row.
		AuthorizationPolicy.Access access = AuthorizationPolicy.Access.PRINCIPAL_UNKNOWN;
		
		JDBCPrincipal apexListener = ApexListenerJDBCPrincipal.apexListener(principal);
		JDBCQuery call = null;
		JDBCTransaction txn = null;
		Iterator<ResultRow> matches = null;
		try {
			txn = jdbc.transaction(apexListener);
			call = jdbc.query(txn, GET_APEX_GROUP_NAME_STMT, true);

			Map<String, Object> params = new HashMap<String, Object>();
			JDBCIdentifiers.bind(params, principal, scopeId);
			call.bind(params);
			
			matches = call.execute();
			if ( matches.hasNext() ) {
				// Only the first row is read; the query has no ORDER BY, so if rows exist for both
				// security groups the database picks which comes first.
				ResultRow match = matches.next();
				// Reads group_name, the only selected column, as the role name to check.
				String requiredRole = match.get(1, String.class);
				if (roles.isPrincipalInRole(principal, requiredRole)) {
					// The FINE check avoids building the message string when that level is off.
					if ( LOG.isLoggable(Level.FINE) ) {
						LOG.fine("The user: " + principal + " does have the required role: " + requiredRole);
					}
					access = AuthorizationPolicy.Access.READ_WRITE;
				} else {
					if ( LOG.isLoggable(Level.FINE) ) {
						LOG.fine("The user: " + principal + " does not have the required role: " + requiredRole);
					}
					// NONE differs from PRINCIPAL_UNKNOWN: the scope has a required role, and this
					// principal lacks it.
					access = AuthorizationPolicy.Access.NONE;
				}
			} else {
				LOG.fine( "no role found for: " + scopeId );
			}
		} catch (SQLException e) {
			throw JDBCException.wrap(e);
		} finally {
			Closeables.close(matches, call);
		}
		
		return access;
	}
	
	private static final String GET_APEX_GROUP_NAME = 
			"select group_name from wwv_flow_rt$idm_privs\n" + 
			"where security_group_id in (10,:tenant_id)\n" +
			"and privilege_id      = :id";
	/**
	 * No user_id parameter is declared here, because the user is checked through RoleMappers
	 * rather than in SQL.
	 */
	private static final Statement GET_APEX_GROUP_NAME_STMT = JDBCIdentifiers.keyParameter(
			StatementBuilder.query().append(GET_APEX_GROUP_NAME)
	).build();

	private static final Log LOG = Log.get(IDMScopeAuthorization.class);
}
