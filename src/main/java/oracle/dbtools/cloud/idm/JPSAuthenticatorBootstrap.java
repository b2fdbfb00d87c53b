/*
 * Offers the JPS authenticator as a service only when the JPS library can be loaded. activate
 * probes for the JPS login module factory class and, if it is found, creates JPSAuthenticator
 * reflectively into impl. If it is not found, activate throws NotAvailableException instead.
 * authenticate delegates to impl and turns any Throwable into an unknown result.
 */
package oracle.dbtools.cloud.idm;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.common.authentication.AuthenticationResult;
import oracle.dbtools.common.authentication.Authenticator;
import oracle.dbtools.common.service.NotAvailableException;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Log;

/**
 * Service that will dynamically turn JPS authentication implementation on/off with plugins.
 * 
 */
@Service
public class JPSAuthenticatorBootstrap implements
   Authenticator
{

   /** Logger */
   private static final Log LOG = Log.get(JPSAuthenticatorBootstrap.class);

   /** Strategy for the actual JPS/IDM User */
   private Authenticator impl;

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
         // Catching Throwable covers errors raised when JPS classes fail at run time, as well as
         // any exception from impl.
         return impl.authenticate(callbackHandler);
      } catch (Throwable ignore)
      {
         LOG.fine(ignore);
      }
      return AuthenticationResult.unknown();
   }

   /**
    * Activate the JPS Contents (if we can find them).
    * 
    * @param props
    * @throws Exception
    */
   protected void activate(ServiceProperties props) throws Exception
   {
      try
      {
         // Loading the factory first makes a missing JPS library fail here. JPSAuthenticator is
         // then loaded by name rather than referenced directly, so it is only linked once its
         // dependency is known to be present.
         Class.forName("oracle.security.jps.internal.api.jaas.module.JpsLoginModuleFactory");
         Class<? extends Authenticator> implClass = (Class<? extends Authenticator>) Class.forName("oracle.dbtools.cloud.idm.JPSAuthenticator");
         impl = implClass.newInstance();
         LOG.fine("JPS Authenticator is available");
      } catch (Throwable ignore)
      {
         LOG.fine("JPS Environment not available");
         LOG.fine(ignore);
         throw new NotAvailableException(JPSAuthenticator.class);
      }
   }

}
