/*
 * Authenticates a request against the JPS user-authentication login module, scoping the user name
 * to a tenant taken from the request's Host header. authenticate first asks the supplied handler
 * for the Host header through idmTenant, and returns unknown without trying a login when no tenant
 * is found. Otherwise it wraps the handler so that every name the login module asks for is
 * prefixed with the tenant. It then runs the login and returns the resulting principals, with
 * those of USER_CLASS moved to the front. JPS and login failures are logged and reported as
 * unknown rather than invalid.
 */
package oracle.dbtools.cloud.idm;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import oracle.dbtools.common.authentication.AuthenticationResult;
import oracle.dbtools.common.authentication.Authenticator;
import oracle.dbtools.common.authentication.HeaderCallback;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.security.jps.JpsException;
import oracle.security.jps.internal.api.jaas.module.JpsLoginModuleFactory;
import oracle.security.jps.internal.api.jaas.module.JpsLoginModuleType;

/**
 * Authenticator that will use an existing JPS Framework to authenticate.
 */
public class JPSAuthenticator implements
   Authenticator
{
   /** Principal class of the authenticated user; principals of this class are placed first. */
   private static final String USER_CLASS = "weblogic.security.principal.WLSUserImpl";

   /** Logger */
   private static final Log LOG = Log.get(JPSAuthenticator.class);

   /*
    * (non-Javadoc)
    * 
    * @see
    * oracle.dbtools.common.authentication.Authenticator#authenticate(javax.
    * security.auth.callback.CallbackHandler)
    */
   @Override
   public AuthenticationResult authenticate(CallbackHandler callbackHandler)
   {
      try
      {
         String idmTenant = idmTenant(callbackHandler);
         if (NullOrEmpty.nullOrEmpty(idmTenant))
         {
            return AuthenticationResult.unknown();
         }
         LOG.fine("Authenticating within tenant: " + idmTenant);
         // The wrapper lets the original handler fill every callback first and only then rewrites
         // each NameCallback, so user "bob" in tenant "t1" is submitted as "t1.bob".
         CallbackHandler tenantedCallbackHandler = new CallbackHandler()
         {
            @Override
            public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
            {
               callbackHandler.handle(callbacks);
               for( Callback callback:callbacks )
               {
                  if (callback instanceof NameCallback)
                  {
                     NameCallback name = (NameCallback)callback;
                     name.setName(idmTenant+"."+name.getName());
                  }
               }
            }
         };
         JpsLoginModuleFactory factory = JpsLoginModuleFactory.getLoginModuleFactory();
         Subject subject = new Subject();

         LoginContext loginContext = factory.getLoginContext(JpsLoginModuleType.USER_AUTHENTICATION, subject, tenantedCallbackHandler);
         loginContext.login();
         Subject authnSubject = loginContext.getSubject();
         Set<Principal> principals = authnSubject.getPrincipals();
         // A deque lets user principals go to the head and all others to the tail in one pass, so
         // the user principal comes first while the rest keep the set's iteration order.
         Deque<Principal> orderedPrincipals = new ArrayDeque<Principal>(principals.size());
         for( Principal principal:principals )
         {
            if (USER_CLASS.equals(principal.getClass().getName()))
            {
               orderedPrincipals.addFirst(principal);
            } else
            {
               orderedPrincipals.addLast(principal);
            }
         }
         return AuthenticationResult.valid(orderedPrincipals);
      } catch (JpsException e)
      {
         LOG.fine(e);
      } catch (LoginException e)
      {
         LOG.fine(e);
      }
      return AuthenticationResult.unknown();
   }

   /**
    * Returns the text between the first '-' in the Host header and the next '.' after it, so
    * "abc-t1.host" gives "t1". Returns null when either character is missing or the handler cannot
    * supply the header.
    */
   private String idmTenant(CallbackHandler callbackHandler)
   {
      String idmTenant = null;
      try
      {
         HeaderCallback hostHeader = new HeaderCallback("Host");
         callbackHandler.handle(new Callback[]
         {
             hostHeader
         });
         String host = hostHeader.getValue();
         int firstDash = host.indexOf('-');
         if (firstDash == -1)
         {
            LOG.fine("Cannot determine IDM tenant for: " + host);
         } else
         {
            // The period search starts after the dash, so a '.' before the dash is ignored and
            // "a.b-t1.c" still gives "t1".
            int period = host.indexOf('.', firstDash + 1);
            if (period == -1)
            {
               LOG.fine("Cannot determine IDM tenant for: " + host);
            } else
            {
               idmTenant = host.substring(firstDash + 1, period);
            }
         }
      } catch (IOException e)
      {
         LOG.fine(e);
      } catch (UnsupportedCallbackException e)
      {
         LOG.fine(e);
      }
      return idmTenant;
   }
}
