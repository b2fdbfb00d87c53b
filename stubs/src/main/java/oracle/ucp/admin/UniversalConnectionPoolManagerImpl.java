/*
 * Stand-in for UCP's oracle.ucp.admin.UniversalConnectionPoolManagerImpl (not the maker's code):
 * keeps the pools of the stand-in by name.
 */
package oracle.ucp.admin;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.jdbc.StandInPoolDataSource;

public final class UniversalConnectionPoolManagerImpl implements UniversalConnectionPoolManager {

    public static UniversalConnectionPoolManager getUniversalConnectionPoolManager() throws UniversalConnectionPoolException {
        return INSTANCE;
    }

    @Override
    public void setJmxEnabled(boolean enabled) {
    }

    @Override
    public synchronized void createConnectionPool(UniversalConnectionPoolAdapter pool) throws UniversalConnectionPoolException {
        // Only pools from this stub's factory are accepted; any other adapter fails with a
        // ClassCastException.
        StandInPoolDataSource pds = (StandInPoolDataSource) pool;
        if (pools.containsKey(pds.getConnectionPoolName())) {
            throw new UniversalConnectionPoolException("The pool exists: " + pds.getConnectionPoolName());
        }
        pools.put(pds.getConnectionPoolName(), pds);
    }

    @Override
    public synchronized void purgeConnectionPool(String name) throws UniversalConnectionPoolException {
        purge(name, false);
    }

    @Override
    public synchronized void stopConnectionPool(String name) throws UniversalConnectionPoolException {
        purge(name, true);
    }

    @Override
    public synchronized void destroyConnectionPool(String name) throws UniversalConnectionPoolException {
        purge(name, true);
        pools.remove(name);
    }

    @Override
    public synchronized String[] getConnectionPoolNames() {
        return pools.keySet().toArray(new String[pools.size()]);
    }

    private void purge(String name, boolean destroy) throws UniversalConnectionPoolException {
        StandInPoolDataSource pool = pools.get(name);
        if (pool == null) {
            throw new UniversalConnectionPoolException("No such pool: " + name);
        }
        try {
            pool.purge(destroy);
        } catch (SQLException e) {
            throw new UniversalConnectionPoolException(e.getMessage());
        }
    }

    private final Map<String, StandInPoolDataSource> pools = new LinkedHashMap<String, StandInPoolDataSource>();

    private static final UniversalConnectionPoolManagerImpl INSTANCE = new UniversalConnectionPoolManagerImpl();
}
