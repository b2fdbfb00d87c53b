/*
 * Pairs the entity a dispatcher answers with and its version, which ETags turns into an ETag
 * header.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;

import oracle.dbtools.rt.entity.Entity;

/**
 * What a dispatcher found for a request.
 */
public interface HttpResource
{
  Entity response( RequestEntity request ) throws IOException;

  /**
   * The entity tag of the response: null for none, "" for one computed from the body.
   */
  String version();
}
