/*
 * Gives a generator the handler's source, its declared and implicit parameters, the values bound
 * from the request, the page size and the preferred content types. It also maps OUT values back to
 * response headers.
 */
package oracle.dbtools.rt.resource.generator;

import java.util.Map;

import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.resource.templates.v2.ResourceParameter;
import oracle.dbtools.rt.web.RequestEntity;

/**
 * What a resource generator runs: a handler's content with the values bound to its parameters.
 */
public interface ResourceRequest
{
  String content();

  Iterable<ResourceParameter> explicitParameters();

  Iterable<String> implicitParameters();

  Map<String, Object> inboundValues();

  /**
   * A value of zero or less means no paging, as Pagination.autoPaginate treats it.
   */
  int itemsPerPage();

  /**
   * The response headers and the values of the OUT parameters.
   */
  Pair<EntityHeaders, Map<String, Object>> outboundValues( Map<String, Object> parameters );

  String[] preferredContentType();

  RequestEntity request();
}
