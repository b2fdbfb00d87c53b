/*
 * Wraps a factory of pool connections with an optional per-thread cache, a ThreadLocal map from
 * pool identifier to connection. setup reads the setting, setupThread gives the current thread a
 * map only while enabled, get fills and reuses that map, and teardownThread closes what the thread
 * gathered. A thread with no map gets a new connection from the factory on every get, so caching
 * needs setup and then setupThread before get.
 */
package oracle.dbtools.common.config.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.PrimitiveTypes;

/**
 * Hands out the connections of pools. With db.cacheConnectionPerThread set, a thread between
 * setupThread and teardownThread keeps the one connection of each pool it asks for: closing it
 * keeps it for the thread, and teardownThread gives it back to its pool.
 */
public class PerThreadConnectionCache {

    public interface ConnectionFactory {
        Connection apply(String poolIdentifier);
    }

    public PerThreadConnectionCache(ConnectionFactory factory) {
        this.factory = factory;
    }

    public void setup() {
        // An unset setting reads as "false", so caching stays off unless configured.
        enabled = PrimitiveTypes.valueOf(GlobalConfiguration.globalConfiguration().get(DatabaseConstants.DB_PER_THREAD_CACHE, "false"), Boolean.class);
    }

    public void teardown() {
        enabled = false;
    }

    public void setupThread() {
        if (enabled) {
            cache.set(new HashMap<String, Connection>());
        }
    }

    public void teardownThread() {
        Map<String, Connection> connections = cache.get();
        // Removed before closing, so later gets on this thread go straight to the factory.
        cache.remove();
        if (connections != null) {
            // These are the real connections, not the proxies handed out, so close reaches them
            // here.
            Closeables.close(connections.values().toArray());
        }
    }

    public Connection get(String poolIdentifier) {
        Map<String, Connection> connections = cache.get();
        if (connections == null) {
            return factory.apply(poolIdentifier);
        }
        Connection conn = connections.get(poolIdentifier);
        if (conn == null) {
            conn = factory.apply(poolIdentifier);
            connections.put(poolIdentifier, conn);
        }
        // Both new and cached connections go out wrapped, so the caller's close leaves the cached
        // one in the map for the next get.
        return kept(conn);
    }

    /**
     * The connection, but for close, which leaves it open.
     */
    private static Connection kept(final Connection conn) {
        return (Connection) Proxy.newProxyInstance(conn.getClass().getClassLoader(), conn.getClass().getInterfaces(), new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Only the no-argument close is swallowed; every other call reaches the real
                // connection.
                if ("close".equals(method.getName()) && method.getParameterTypes().length == 0) {
                    return null;
                }
                try {
                    return method.invoke(conn, args);
                } catch (InvocationTargetException e) {
                    // Unwraps reflection's wrapper so callers see the connection's own
                    // SQLException or runtime exception.
                    throw e.getCause();
                }
            }
        });
    }

    private final ConnectionFactory factory;
    private final ThreadLocal<Map<String, Connection>> cache = new ThreadLocal<Map<String, Connection>>();
    private volatile boolean enabled;
}
