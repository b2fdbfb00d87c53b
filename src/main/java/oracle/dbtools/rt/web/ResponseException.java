/*
 * Unchecked, so it passes through methods without throws clauses; subclasses build the entity to
 * send.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;

import oracle.dbtools.rt.entity.Entity;

/**
 * A failure that answers the request itself.
 */
public abstract class ResponseException extends RuntimeException implements HasResponse
{
  protected ResponseException()
  {
  }

  @Override
  public abstract Entity response( RequestEntity request ) throws IOException;

  private static final long serialVersionUID = 1L;
}
