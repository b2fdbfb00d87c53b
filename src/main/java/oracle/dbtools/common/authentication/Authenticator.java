/*
 * Single contract: authenticate via a CallbackHandler and return an AuthenticationResult.
 */
package oracle.dbtools.common.authentication;

import javax.security.auth.callback.CallbackHandler;

public interface Authenticator {
    public AuthenticationResult authenticate(CallbackHandler handler);
}
