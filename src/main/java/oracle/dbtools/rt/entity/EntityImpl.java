/*
 * Holds a fixed body and header set. body returns the same stream on every call, and close closes
 * it through Closeables.
 */
package oracle.dbtools.rt.entity;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.util.Closeables;

class EntityImpl implements Entity
{
  EntityImpl( InputStream body, EntityHeaders headers )
  {
    this.body = body;
    this.headers = headers;
  }

  @Override
  public InputStream body() throws IOException
  {
    return body;
  }

  @Override
  public EntityHeaders headers()
  {
    return headers;
  }

  @Override
  public void close() throws IOException
  {
    Closeables.close( body );
  }

  @Override
  public String toString()
  {
    // Shows only the headers, never the body, so printing an entity does not touch its stream.
    return Entities.toString( headers );
  }

  private final InputStream body;
  private final EntityHeaders headers;
}
