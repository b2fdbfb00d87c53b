/*
 * Fills a template generator with the request's locale preference and the subclass's values,
 * serves the result for GET, and uses its version as the entity tag.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.locale.LocalePreference;

/**
 * A handler whose GET answers with a page template filled with values of the request; the page's
 * version is its entity tag.
 */
public abstract class TemplateRequestHandler extends RequestHandler
{
  protected TemplateRequestHandler( RequestHandlerMetaData metadata, TemplateResourceGenerator template )
  {
    super( metadata );
    this.template = template;
  }

  protected abstract Map<String, String> values( RequestEntity request );

  @Override
  protected Entity get( RequestEntity request ) throws IOException
  {
    return resource( request ).response( request );
  }

  @Override
  protected String etag( RequestEntity request ) throws IOException
  {
    return resource( request ).version();
  }

  /**
   * The resource is generated anew on each call, so get and etag each call values and generate.
   * They must give the same page for the tag to describe the body.
   */
  private HttpResource resource( RequestEntity request )
  {
    return template.generate( LocalePreference.preference( request ), values( request ) );
  }

  private final TemplateResourceGenerator template;
}
