/*
 * Describes a request as an entity with its method, paths, principal and body type, and lets a
 * resource demand a secure channel. Requests.Request implements it over a servlet request.
 */
package oracle.dbtools.rt.web;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.entity.Entity;

/**
 * A request: its method, body and headers (and the X-APEX-PATH and X-APEX-USER headers of the
 * runtime), where it is, and who makes it.
 */
public interface RequestEntity extends Entity, RequestPaths
{
  String method();

  /**
   * The user first, then the request's database pool.
   */
  CompoundPrincipal principal();

  /**
   * Null when the request has no body type.
   */
  ContentType contentType();

  /**
   * Throws when the constraint needs a channel that the request does not have.
   */
  void verifySecurityConstraint( SecurityConstraint constraint, LogonRealm realm );
}
