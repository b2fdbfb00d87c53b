/*
 * Answers JAAS callbacks from an HTTP request. Credentials fixed at construction fill name and
 * password callbacks, and the other supported callbacks read request headers, the request
 * principal, a session attribute or the servlet request. The final handle(Callback[]) feeds each
 * callback in order to the protected handle(Callback), which subclasses can extend. Callbacks of
 * unknown types are left unfilled instead of raising UnsupportedCallbackException.
 */
package oracle.dbtools.rt.authentication;

import java.io.IOException;
import java.util.Iterator;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.authentication.AllHeadersCallback;
import oracle.dbtools.common.authentication.HeaderCallback;
import oracle.dbtools.common.authentication.HttpServletRequestCallback;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.MultiAssociativeArrays;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.oauth.CompoundPrincipalCallback;
import oracle.dbtools.rt.session.ServletSessionCallback;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;

/**
 * A simple CallbackHandler supporting name/password/roles and
 * HttpServletRequest attributes.
 */
public abstract class BaseHandler implements CallbackHandler
{
  protected final RequestEntity request;
  private final String username;
  private final char[] password;

  protected BaseHandler(final RequestEntity request, final Pair<String, char[]> credentials)
  {
    this.request = request;

    // Null credentials leave name and password callbacks unanswered.
    if (credentials == null) {
      username = null;
      password = null;
    } else {
      username = credentials.first();
      password = credentials.second();
    }
  }

  @Override
  public final void handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException
  {
    for (final Callback callback : callbacks) {
      handle(callback);
    }
  }

  protected void handle(final Callback callback)
  {
    // With no credentials a NameCallback or PasswordCallback matches none of the later branches,
    // so it stays empty.
    if (callback instanceof NameCallback && username != null) {
      final NameCallback name = (NameCallback) callback;
      name.setName(username);

    } else if (callback instanceof PasswordCallback && password != null) {
      final PasswordCallback cb = (PasswordCallback) callback;
      cb.setPassword(password);

    } else if (callback instanceof HeaderCallback) {
      final HeaderCallback cb = (HeaderCallback) callback;
      final EntityHeader header = request.headers().header(cb.getName());
      // An absent header leaves the callback's values as they were.
      if (header != null) {
        cb.setValues(header.values());
      }

    } else if (callback instanceof AllHeadersCallback) {
      ((AllHeadersCallback) callback).setHeaders(headers(request));

    } else if (callback instanceof CompoundPrincipalCallback) {
      final CompoundPrincipalCallback cb = (CompoundPrincipalCallback) callback;

      cb.setPrincipal(request.principal());

    } else if (callback instanceof ServletSessionCallback) {
      final ServletSessionCallback cb = (ServletSessionCallback) callback;

      // The attribute value is handed on exactly as returned, with no null check.
      final Object value = Requests.sessionAttribute(request, cb.getAttributeName());
      cb.setAttribute(value);

    } else if (callback instanceof HttpServletRequestCallback) {
      final HttpServletRequest req = Requests.servletRequest(request);
      final HttpServletRequestCallback cb = (HttpServletRequestCallback) callback;
      cb.setRequest(req);
    }
  }

  /**
   * Exposes the request headers as a read-only lookup by name. A null key or an absent header
   * gives null, iteration walks the request headers, and the flat pair view throws
   * IllegalStateException.
   */
  private static MultiAssociativeArray<String, String> headers(final RequestEntity request)
  {
    final EntityHeaders headers = request.headers();
    return new MultiAssociativeArrays.Base<String, String>() {
      public Iterable<Pair<String, String>> values()
      {
        throw new IllegalStateException();
      }

      @Override
      public Iterable<String> values(final Object key)
      {
        if (key == null) {
          return null;
        }

        final EntityHeader h = headers.header(key.toString());
        if (h == null) {
          return null;
        } else {
          return h.values();
        }
      }

      @Override
      public Iterator<String> iterator()
      {
        return headers.iterator();
      }
    };
  }
}
