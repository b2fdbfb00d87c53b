/*
 * A SecurityConfig pairs one of these with a LogonRealm, and SecurityConfig.equals compares them
 * with ==.
 */
package oracle.dbtools.rt.authentication;

/**
 * Who authenticates the requests of a resource: nobody (NONE, a public resource), the verifiers
 * of RESTful service requests, of OAuth clients, or of logged-on sessions.
 */
public enum AuthenticationRealm
{
  NONE, RESOURCE_TEMPLATES, OAUTH_CLIENT, SESSION
}
