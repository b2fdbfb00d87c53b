package oracle.dbtools.rt.authentication;

import oracle.dbtools.common.authentication.Authenticator;

/**
 * Authenticates the requests of the realm named by its Authenticates annotation.
 */
public interface RealmAuthenticator extends Authenticator
{
}
