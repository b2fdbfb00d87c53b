/*
 * Helpers for authenticators: build a principal list and drive a callback handler without checked
 * exceptions. callback() passes IOException and UnsupportedCallbackException through wrap(), which
 * subclasses can override to pick the unchecked type thrown.
 */
package oracle.dbtools.rt.authentication;

import java.io.IOException;
import java.security.Principal;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.common.authentication.Authenticator;

/**
 * Base class of authorization providers.  Provides a variety of utility methods
 * to simplify the process of implementation.
 */
public abstract class AuthenticatorBase implements Authenticator
{
  protected AuthenticatorBase()
  {
  }

  protected final List<Principal> principals(final Principal... principals)
  {
    // The list is backed by the argument array and is fixed in size, so adding to it fails.
    return Arrays.asList(principals);
  }

  protected RuntimeException wrap(final Exception e)
  {
    return new RuntimeException(e);
  }

  protected void callback(final CallbackHandler callbackHandler, final Callback... callbacks)
  {
    try {
      callbackHandler.handle(callbacks);
    } catch (final IOException e) {
      throw wrap(e);
    } catch (final UnsupportedCallbackException e) {
      throw wrap(e);
    }
  }
}
