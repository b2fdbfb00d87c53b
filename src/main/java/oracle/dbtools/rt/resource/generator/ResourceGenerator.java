/*
 * Each implementation produces the response Entity for one ResourceRequest, and may fail with
 * IOException.
 */
package oracle.dbtools.rt.resource.generator;

import java.io.IOException;

import oracle.dbtools.rt.entity.Entity;

/**
 * A service that makes the response of a resource handler of its type.
 */
public interface ResourceGenerator
{
  Entity generate( ResourceRequest request ) throws IOException;
}
