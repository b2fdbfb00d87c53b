/*
 * Pairs an optional body stream with its headers; closing the entity releases the body.
 */
package oracle.dbtools.rt.entity;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * A body with its headers: a request or a response.
 */
public interface Entity extends Closeable
{
  /**
   * Null when there is no body.
   */
  InputStream body() throws IOException;

  EntityHeaders headers();
}
