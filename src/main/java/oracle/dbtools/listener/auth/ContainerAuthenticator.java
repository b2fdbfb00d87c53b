/*
 * Marks authenticators that delegate credential checks to the hosting container.
 */
package oracle.dbtools.listener.auth;

import oracle.dbtools.common.authentication.Authenticator;

public interface ContainerAuthenticator extends Authenticator
{}
