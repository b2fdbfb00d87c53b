/*
 * Stand-in for UCP's oracle.ucp.jdbc.PoolDataSourceFactory (not the maker's code): makes pools of
 * connections to the stand-in database.
 */
package oracle.ucp.jdbc;

public abstract class PoolDataSourceFactory {

    public static PoolDataSource getPoolDataSource() {
        return new StandInPoolDataSource();
    }

    private PoolDataSourceFactory() {
    }
}
