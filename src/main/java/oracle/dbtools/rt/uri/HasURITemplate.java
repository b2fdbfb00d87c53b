/*
 * Lets the template choosers in URITemplates rank any object that exposes a template.
 */
package oracle.dbtools.rt.uri;

/**
 * Something addressed by a URI template.
 */
public interface HasURITemplate
{
  URITemplate uriTemplate();
}
