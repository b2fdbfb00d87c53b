/*
 * Declares the single method by which errors and pages produce an entity.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;

import oracle.dbtools.rt.entity.Entity;

/**
 * Something that answers a request; the request may be null.
 */
public interface HasResponse
{
  Entity response( RequestEntity request ) throws IOException;
}
