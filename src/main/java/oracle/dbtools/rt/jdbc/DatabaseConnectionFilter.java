package oracle.dbtools.rt.jdbc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.common.config.db.DatabasePoolConfig;
import oracle.dbtools.common.config.db.PoolMap;
import oracle.dbtools.common.diagnostics.DiagnosticContext;
import oracle.dbtools.common.diagnostics.Diagnostics;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.Log;

/**
 * An HttpServletRequest wrapper that will remap requests to databases using JDBC access
 * descriptors.
 */
public class DatabaseConnectionFilter extends HttpServletRequestWrapper {

	/**
	 * See PoolMap.contextPath
	 */
	private final String contextPath;
	
	/**
	 * The JDBC principal for the pool identified by PoolMap.poolIdentifier
	 */
	private final JDBCPrincipal jdbcPrincipal;
	
	/**
	 * See PoolMap.pathInfo
	 */
	private final String pathInfo;

	/**
	 * See PoolMap.workspaceIdentifier
	 */
	private final String tenantIdentifier;
	
	/**
	 * getAttribute answers these two names from this wrapper's own fields, so a value set under
	 * either name on the wrapped request is hidden while the wrapper is in place.
	 */
	public static final String JDBC_PRINCIPAL_ATTRIBUTE = "jdbcPrincipal";
	public static final String TENANT_IDENTIFIER_ATTRIBUTE = "tenantIdentifier";

	/**
	 * Wrap the request, adapting it for the specified map.
	 * @param request the http request being processed
	 * @param poolInfo the map data at reference in the http request
	 */
	private DatabaseConnectionFilter(HttpServletRequest request, PoolMap poolInfo) {
		super(request);

		// Reads from the wrapped request parameter rather than this wrapper, because the
		// overridden getters would return fields that are not yet assigned.
		String contextPath = request.getContextPath();
		// Built the same way as in poolInfo(), so the mapping here matches the map lookup that
		// selected it.
		String uri = uri(request);
		String poolIdentifier = poolInfo.poolIdentifier(contextPath, uri);
		this.contextPath = poolInfo.contextPath(contextPath, uri);
		this.pathInfo = poolInfo.pathInfo(contextPath, uri);
		this.jdbcPrincipal = this.jdbcProvider().principal(poolIdentifier);
		this.tenantIdentifier = poolInfo.workspaceIdentifier();
	}

	@Override
	public String getPathInfo() {
		return this.pathInfo;
	}

	@Override
	public String getContextPath() {
		return this.contextPath;
	}

	@Override
	public Object getAttribute(String name) {
		if (JDBC_PRINCIPAL_ATTRIBUTE.equals(name)) {
			return this.jdbcPrincipal;
		}
		if (TENANT_IDENTIFIER_ATTRIBUTE.equals(name)) {
			return this.tenantIdentifier;
		}
		return super.getAttribute(name);
	}

	private JDBCCallProvider jdbcProvider() {
		return ServiceLocator.acquire(JDBCCallProvider.class);
	}

	private static PoolMap poolInfo(HttpServletRequest request) {
		final String contextPath = request.getContextPath();
		final String uri = uri(request);
		return DatabasePoolConfig.getInstance().getPoolInfo(contextPath, uri);
	}

	/**
	 * The full request URL with scheme, host, port and path but without the query string, as the
	 * servlet API defines it.
	 */
	private static String uri(HttpServletRequest req) {
		return req.getRequestURL().toString();
	}

	private static void debug(HttpServletRequest request, CharSequence msg) {
		final DiagnosticContext context = diagnosticContext(request);
		context.log(msg);
	}

	/**
	 * Any failure to obtain diagnostics, including errors, falls back to DISABLED, so logging can
	 * never stop a request from being mapped.
	 */
	private static DiagnosticContext diagnosticContext(HttpServletRequest req) {
		try {
			final Diagnostics diagnostics = ServiceLocator.acquire(Diagnostics.class);
			return diagnostics.diagnosticContext(req);
		} catch (Throwable t) {
			LOG.fine(t);
			return DiagnosticContext.DISABLED;
		}
	}

	/**
	 * Instantiate a new DatabaseConnectionFilter and apply it to the http request, if
	 * the request can be matched to a specific JDBC access descriptor, else the request
	 * is left unmodified.
	 * @param request the request being processed
	 * @return a filtered request or the original
	 */
	public static HttpServletRequest applyDatabaseConnectionInfo(HttpServletRequest request) {
		// Only ConnectionPoolException is caught; the request then continues unmapped and a
		// warning is logged. Other exceptions propagate.
		try {
			final PoolMap poolInfo = poolInfo(request);
			if (poolInfo == null) {
				debug(request, "Could not find any database pool to use for this request");
				return request;
			}

			debug(request, "Mapping request to database pool: " + poolInfo);
			return new DatabaseConnectionFilter(request, poolInfo);
		} catch (ConnectionPoolException e) {
			LOG.warning(e);
			return request;
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DatabaseConnectionFilter [contextPath=");
		builder.append(this.contextPath);
		builder.append(", pathInfo=");
		builder.append(this.pathInfo);
		builder.append(", jdbcPrincipal=");
		builder.append(this.jdbcPrincipal);
		builder.append(", tenantIdentifier=");
		builder.append(this.tenantIdentifier);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Declared last but still set before use, since class initialization finishes before any
	 * static method runs.
	 */
	private static final Log LOG = Log.get(DatabaseConnectionFilter.class);

}
