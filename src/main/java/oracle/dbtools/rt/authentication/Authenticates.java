/*
 * Runtime retention lets the realm be read by reflection from an authenticator class such as
 * SessionVerifier; it applies to types only.
 */
package oracle.dbtools.rt.authentication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The realm whose requests a RealmAuthenticator authenticates.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Authenticates
{
  AuthenticationRealm value();
}
