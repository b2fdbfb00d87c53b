/*
 * Serves Oracle JDBC principals, one per pool name, kept in a map guarded by the instance lock.
 * principal() builds a principal on its first request and reuses it after that; a null name
 * selects DEFAULT_PRINCIPAL. Activation registers a listener on the global configuration. Any
 * change destroys every cached principal and its pool, empties the map and calls activated(), so
 * the next request builds fresh principals. Deactivation performs the same teardown.
 */
package oracle.dbtools.common.jdbc.ora;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.common.config.Configuration;
import oracle.dbtools.common.config.ConfigurationEventListener;
import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.jdbc.BaseJDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;

/**
 * JDBC call provider for Oracle database.
 * 
 */
@Service(provides = JDBCCallProvider.class)
public class OraJDBCCallProvider extends BaseJDBCCallProvider {
    /**
     * Only this exact text, spacing included, is rewritten; 1/24 is one hour in Oracle date
     * arithmetic.
     */
    @Override
    protected String translate(String sql) {
        // timestampadd() -> CURRENT_TIMESTAMP + 1/24
        return sql.replace("{fn timestampadd( SQL_TSI_HOUR, 1, CURRENT_TIMESTAMP)}",
                "CURRENT_TIMESTAMP + 1/24");
    }

    protected void activate(ServiceProperties properties) throws Exception {
        GlobalConfiguration.globalConfiguration().addListener(onConfigChange);
    }

    protected void deactivate(ServiceProperties properties) throws Exception {
        destroy();
    }

    @Override
    public synchronized JDBCPrincipal principal(String principal) {
        if (principal == null) {
            principal = DEFAULT_PRINCIPAL;
        }

        JDBCPrincipal jdbcPrincipal = principals.get(principal);

        if (jdbcPrincipal == null) {
            jdbcPrincipal = new OraPrincipal(principal, resets);
            principals.put(principal, jdbcPrincipal);
        }

        return jdbcPrincipal;
    }

    private void init(Configuration config) {
        activated();
    }

    private synchronized void destroy() {
        for (final JDBCPrincipal p : principals.values()) {
            final OraPrincipal op = (OraPrincipal) p;
            op.destroy();
        }
        principals.clear();
    }

    private final ConfigurationEventListener onConfigChange = new ConfigurationEventListener() {
        public void configurationRemoved(String name) {
            // Do Nothing
        }

        public void configurationChanged(String name, Configuration newConf) {
            // Tearing down first means no principal built under the old settings survives into the
            // new configuration.
            OraJDBCCallProvider.this.destroy();
            OraJDBCCallProvider.this.init(newConf);
        }
    };

    private final Map<String, JDBCPrincipal> principals = new HashMap<String, JDBCPrincipal>();

    private static final String DEFAULT_PRINCIPAL = "apex";
}
