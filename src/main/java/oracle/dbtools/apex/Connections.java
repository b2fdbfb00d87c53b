/*
 * Holds one JDBC principal for the "apex" pool in static state, fetched through the service
 * locator and kept in step with configuration events. setup must run first: it registers a
 * listener whose change event calls init, and whose removal event drops the principal. init
 * fetches a principal only when the pool configuration exists and none is held yet. isPoolReady is
 * true only while the configuration exists and a principal is held.
 */
package oracle.dbtools.apex;

import oracle.dbtools.common.config.Configuration;
import oracle.dbtools.common.config.ConfigurationEventListener;
import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.Log;

/**
 * Manages the JDBC principal for the ModApex procedure calls.
 */
@Deprecated
public class Connections {

    public static boolean isConfigured() {
        return ConfigurationsProvider.INSTANCE.exists( DEFAULT_POOL_NAME );
    }

    public static boolean isPoolReady() {
        return isConfigured() && principal != null;
    }

    /**
     * Registers a listener that acquires the JDBC principal when the configuration changes
     * and drops it when the configuration is removed.
     */
    public static void setup() {

        ConfigurationsProvider.INSTANCE.addListener( DEFAULT_POOL_NAME, LISTENER );

    }

    private static void init( Configuration config ) {

        // Repeated change events keep the first principal fetched; the config argument is not
        // consulted, only the provider's existence check.
        if ( !isConfigured() || principal != null ) {
            return;
        }

        JDBCCallProvider jdbc = ServiceLocator.acquire( JDBCCallProvider.class );

        principal = jdbc.principal( DEFAULT_POOL_NAME );
    }

    private static final Log LOG = Log.get( Connections.class );
    private static final String DEFAULT_POOL_NAME = "apex";
    private static boolean IS_CONFIGURED = false;
    private static ConfigurationEventListener LISTENER = new ConfigurationEventListener() {
        @Override
        public void configurationChanged( String name, Configuration newConf ) {
            init( newConf );
        }

        @Override
        public void configurationRemoved( String name ) {
            principal = null;
        }
    };

    private static JDBCPrincipal principal = null;
}
