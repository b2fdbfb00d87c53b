/*
 * Converts an entity from one content type to another; canTransform says beforehand whether this
 * transcoder handles a given source type and target types.
 */
package oracle.dbtools.rt.transcode;

import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.web.ContentType;

/**
 * Turns an entity of one content type into an entity of another.
 */
public interface Transcoder extends Transform<Entity, Entity>
{
  /**
   * Takes several target types, so one call can check more than one acceptable result type.
   */
  boolean canTransform( ContentType from, ContentType... to );
}
