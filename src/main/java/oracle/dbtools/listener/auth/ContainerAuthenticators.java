/*
 * Chains the container-specific authenticators into one authenticator. At activation, each
 * candidate's class and method requirements are checked. Only candidates whose requirements all
 * hold are instantiated and kept, in the fixed order of ALL_AUTHENTICATORS. authenticate then asks
 * each kept authenticator in turn with the same callback handler and stops at the first answer
 * that is not unknown. activate must run first; if no authenticators were kept, authenticate
 * returns unknown.
 */
package oracle.dbtools.listener.auth;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.common.authentication.AuthenticationResult;
import oracle.dbtools.common.authentication.AuthenticationStatus;
import oracle.dbtools.common.authentication.Authenticator;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Log;

@Service
public class ContainerAuthenticators implements Authenticator
{
    @Override
    public AuthenticationResult authenticate(final CallbackHandler callbackHandler)
    {
        // Starting from unknown means an empty list, or every authenticator answering unknown,
        // yields unknown.
        AuthenticationResult result = AuthenticationResult.unknown();

        // the first authenticator giving a definite answer wins
        for( ContainerAuthenticator authenticator : authenticators )
        {
            result = authenticator.authenticate(callbackHandler);

            // Any status other than unknown ends the search, so later authenticators never see the
            // request.
            if( !AuthenticationStatus.UNKNOWN.equals(result.status()) )
            {
                break;
            }
        }

        return result;
    }

    protected void activate(final ServiceProperties props)
    {
        // only instantiate authenticators whose container classes are present
        for( Requirements requirements : ALL_AUTHENTICATORS )
        {
            if( requirements.available() )
            {
                try {
                    // instantiate re-checks the requirements before creating the instance.
                    authenticators.add((ContainerAuthenticator)requirements.instantiate());
                } catch (Throwable t) {
                    LOG.warning(t);
                }
            }
        }
    }

    /**
     * Filled by activate in the order of ALL_AUTHENTICATORS. That order sets which authenticator
     * answers first.
     */
    private final List<ContainerAuthenticator> authenticators = new ArrayList<>();

    private static final Requirements CATALINA_REQUIREMENTS = Requirements.forClass("oracle.dbtools.listener.auth.catalina.CatalinaAuthenticator")
        .clazz("org.apache.catalina.Group")
        .clazz("org.apache.catalina.Role")
        .clazz("org.apache.catalina.User")
        .clazz("javax.servlet.http.HttpServletRequest")
            .method("login", "java.lang.String", "java.lang.String")
        .build();

    private static final Requirements GF_REQUIREMENTS = Requirements.forClass("oracle.dbtools.listener.auth.gf.GlassFishAuthenticator")
        .clazz("javax.security.jacc.PolicyContext")
        .clazz("javax.security.jacc.PolicyContextException")
        .clazz("javax.servlet.http.HttpServletRequest")
            .method("login", "java.lang.String", "java.lang.String")
        .build();

    private static final Log LOG = Log.get(ContainerAuthenticators.class);

    private static final Requirements WLS_REQUIREMENTS = Requirements.forClass("oracle.dbtools.listener.auth.wls.WebLogicAuthenticator")
        .clazz("weblogic.security.services.Authentication")
            .method("login", "javax.security.auth.callback.CallbackHandler")
        .clazz("weblogic.security.spi.WLSGroup")
        .clazz("weblogic.security.spi.WLSUser")
        .build();

    /**
     * This order is the lookup order: when several candidates load, the first one listed here that
     * gives a non-unknown answer decides.
     */
    private static final Iterable<Requirements> ALL_AUTHENTICATORS = Iterables.iterable(WLS_REQUIREMENTS, GF_REQUIREMENTS, CATALINA_REQUIREMENTS);
}
