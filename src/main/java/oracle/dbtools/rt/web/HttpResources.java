/*
 * Holds responses built once and shared. The 204 entity has an empty stream as its body and
 * carries its status in the status-code header.
 */
package oracle.dbtools.rt.web;

import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;

/**
 * Responses that are always the same.
 */
public abstract class HttpResources
{
  /**
   * 204, no body.
   */
  public static final Entity NO_CONTENT = Entities.entity( StreamCopy.emptyStream(), Entities.headers( "X-APEX-STATUS-CODE", HttpStatusCode.NO_CONTENT.toString() ) );

  private HttpResources()
  {
  }
}
