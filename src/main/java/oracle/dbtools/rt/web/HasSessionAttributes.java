/*
 * Implemented by error pages, which pass on their error response's session attributes.
 */
package oracle.dbtools.rt.web;

import oracle.dbtools.common.util.AssociativeArray;

/**
 * A response that starts a new session with these attributes.
 */
public interface HasSessionAttributes
{
  AssociativeArray<String, Object> session();
}
