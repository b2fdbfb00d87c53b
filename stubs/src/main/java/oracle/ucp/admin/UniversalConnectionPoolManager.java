/*
 * Stand-in for UCP's oracle.ucp.admin.UniversalConnectionPoolManager (not the maker's code): the
 * named pools of the process.
 */
package oracle.ucp.admin;

import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;

public interface UniversalConnectionPoolManager {

    void setJmxEnabled(boolean enabled) throws UniversalConnectionPoolException;

    void createConnectionPool(UniversalConnectionPoolAdapter pool) throws UniversalConnectionPoolException;

    void purgeConnectionPool(String name) throws UniversalConnectionPoolException;

    void stopConnectionPool(String name) throws UniversalConnectionPoolException;

    void destroyConnectionPool(String name) throws UniversalConnectionPoolException;

    String[] getConnectionPoolNames() throws UniversalConnectionPoolException;
}
