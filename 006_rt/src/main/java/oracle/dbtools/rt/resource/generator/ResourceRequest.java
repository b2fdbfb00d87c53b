package oracle.dbtools.rt.resource.generator;

import oracle.dbtools.rt.web.RequestEntity;

/**
 * A request for a resource handler's response.
 */
public interface ResourceRequest
{
  RequestEntity request();
}
