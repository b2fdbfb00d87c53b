/*
 * A named source of users, looked up by user name.
 */
package oracle.dbtools.standalone;

/**
 * The users that the standalone server authenticates, under the realm's name.
 */
interface Realm {

    String name();

    /**
     * Null when the user is not known.
     */
    User user(String name);
}
