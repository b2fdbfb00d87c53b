/*
 * Splits a request's location into base and path; joining the two gives its URL.
 */
package oracle.dbtools.rt.web;

/**
 * Where a request is: the absolute URL of the context root, ending in "/", and the path below it,
 * without a leading "/".
 */
public interface RequestPaths
{
  String base();

  String path();
}
