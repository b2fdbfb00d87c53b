/*
 * Stand-in for UCP's oracle.ucp.UniversalConnectionPoolAdapter (not the maker's code): a pool that
 * the pool manager can take.
 */
package oracle.ucp;

public interface UniversalConnectionPoolAdapter {
}
