/*
 * Chooses the JDBC principal for reading: the one the caller carries, or else the default pool's.
 */
package oracle.dbtools.rt.resource.templates.jdbc;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.CompoundPrincipal;

/**
 * The database connection through which the runtime reads the APEX schema's tables.
 */
public abstract class ApexListenerJDBCPrincipal {

	/**
	 * The connection that the principal carries, else that of the default (apex) pool.
	 */
	public static JDBCPrincipal apexListener(CompoundPrincipal principal) {
		// A null principal, or one carrying no JDBCPrincipal, falls back to
		// JDBCCallProvider.principal(null).
		JDBCPrincipal carried = principal == null ? null : principal.principal(JDBCPrincipal.class);
		return carried != null ? carried : ServiceLocator.acquire(JDBCCallProvider.class).principal(null);
	}

	/**
	 * The private constructor means the class only holds static methods and is never instantiated.
	 */
	private ApexListenerJDBCPrincipal() {
	}
}
