/*
 * Resolves a request path to a template, and then to its handler for a method. It can also walk
 * back from a handler to its template, and from a template to its module.
 */
package oracle.dbtools.rt.resource.templates.v2;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * Finds the template that serves a path, and its handler for a method.
 */
public interface HasResourceTemplates {

	/**
	 * The best template of the caller's published modules for the path, its module's prefix
	 * applied; null when none matches.
	 */
	ResourceTemplate resourceTemplate(CompoundPrincipal principal, String path);

	/**
	 * The handler of the template for the method; null when the template has none.
	 */
	ResourceHandler resourceHandler(CompoundPrincipal principal, TenantIdentifier templateId, String method);

	/**
	 * The template that the given handler belongs to.
	 */
	ResourceTemplate resourceTemplate(CompoundPrincipal principal, ResourceHandler handler);

	/**
	 * The module that the given template belongs to.
	 */
	ResourceModule module(CompoundPrincipal principal, ResourceTemplate template);
}
