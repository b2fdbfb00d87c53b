/*
 * Serves requests to resource templates in two steps. canDispatch scores a matching template,
 * using its priority and the CORS origins of its module. dispatch looks up the template again,
 * picks the handler for the HTTP method, gathers the inbound values, and generates the response
 * with the first generator service whose type property equals the handler's content type. The
 * response is generated at once, and the ETag is worked out later from the template's ETag type.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.query.QueryProvider;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.authentication.AuthenticationRealm;
import oracle.dbtools.rt.authentication.LogonRealm;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.ResourceDispatcher.Score;
import oracle.dbtools.rt.web.SecurityConstraint;
import oracle.dbtools.rt.web.WebException;

/**
 * Dispatches requests to the handlers of resource templates: the best template of the caller's
 * published modules for the path, its handler for the method (405 when it has others only), run
 * by the resource generator service of the handler's type, with the ETag the template asks for.
 */
@Service
public class ResourceTemplatesDispatcher {
	public Score canDispatch(HasResourceTemplates templates, RequestEntity request) {
		ResourceTemplate template = templates.resourceTemplate(request.principal(), request.path());
		if (template == null) {
			// Returning no match lets other dispatchers compete for the request.
			return ResourceDispatcher.NO_MATCH;
		}
		// CORS as the module allows it: from the origins that it names, or from any when it names none
		return new Score(template.uriTemplate().priority(), SECURITY, template, templates.module(request.principal(), template).originsAllowed(), true);
	}

	public HttpResource dispatch(HasResourceTemplates templates, Score score, final RequestEntity request) throws IOException {
		// The template is looked up again here rather than taken from the score; if it has gone by
		// now, the result is a 404.
		final ResourceTemplate template = templates.resourceTemplate(request.principal(), request.path());
		if (template == null) {
			throw WebException.notFound();
		}
		// Handlers are found by template id and HTTP method; a template with no handler for the
		// method gives a 404.
		final ResourceHandler handler = templates.resourceHandler(request.principal(), template.id(), request.method());
		if (handler == null) {
			throw WebException.notFound();
		}
		ResourceModule module = templates.module(request.principal(), template);
		// A handler value of zero or more wins; otherwise the module's value is used. For example,
		// a handler with -1 in a module of 25 pages 25 items, and a handler with 0 pages 0.
		final int itemsPerPage = handler.itemsPerPage() >= 0 ? handler.itemsPerPage() : module.itemsPerPage();
		// the page asked for by the page parameter of a link (see JSONRepresentation)
		String page = Requests.servletRequest(request).getParameter("page");
		// The page parameter travels as an X-APEX-PAGE-OFFSET header merged into the request's
		// headers, so inboundValues sees it; without the parameter, the headers are passed on
		// unchanged.
		EntityHeaders headers = page == null ? request.headers() : Entities.merge(request.headers(), Entities.headers("X-APEX-PAGE-OFFSET", page));
		// Worked out once and shared by the generator and the ETag query, so both see the same
		// bind values.
		final Map<String, Object> inbound = template.inboundValues(handler, itemsPerPage, request.path(), headers);
		// A read-only view over the chosen handler, the template and the values worked out above,
		// handed to the generator.
		ResourceRequest resourceRequest = new ResourceRequest() {
			@Override
			public String content() {
				return handler.content();
			}

			@Override
			public Iterable<ResourceParameter> explicitParameters() {
				return Arrays.asList(handler.parameters());
			}

			@Override
			public Iterable<String> implicitParameters() {
				return template.implicitParameterNames(handler);
			}

			@Override
			public Map<String, Object> inboundValues() {
				return inbound;
			}

			@Override
			public int itemsPerPage() {
				return itemsPerPage;
			}

			@Override
			public Pair<EntityHeaders, Map<String, Object>> outboundValues(Map<String, Object> parameters) {
				// Adds no headers and returns the parameters exactly as given.
				return Pair.pair(Entities.headers().build(), parameters);
			}

			@Override
			public String[] preferredContentType() {
				return handler.acceptableTypes();
			}

			@Override
			public RequestEntity request() {
				return request;
			}
		};
		// The first generator whose type property equals the handler's content type wins, so the
		// order of acquireAll decides when several match.
		for (ResourceGenerator generator : ServiceLocator.acquireAll(ResourceGenerator.class)) {
			if (handler.contentType().equals(ServiceProperties.get(generator, GENERATOR_TYPE))) {
				// Generated before the resource is returned; response() hands back this same
				// entity on every call and ignores its argument.
				final Entity response = generator.generate(resourceRequest);
				return new HttpResource() {
					@Override
					public Entity response(RequestEntity request) throws IOException {
						return response;
					}

					/**
					 * As the template says: none, a hash of the response, or the first value of its query.
					 */
					@Override
					public String version() {
						switch (template.etagType()) {
						case NONE:
							return null;
						case QUERY:
							// Runs the template's ETag query as the request's principal, with the
							// same inbound values as binds.
							Iterator<ResultRow> rows = ServiceLocator.acquire(QueryProvider.class).query(request.principal(),
									StatementBuilder.query().append(template.etagQuery()).build(), inbound);
							try {
								// Null when the query returns no rows; the rows are closed whether
								// or not reading them fails.
								return rows.hasNext() ? String.valueOf(rows.next().get(1)) : null;
							} finally {
								Closeables.close(rows);
							}
						default:
							return "";
						}
					}
				};
			}
		}
		// No generator of the handler's content type gives a 500.
		throw WebException.internalError(new IllegalStateException("No resource generator of the type: " + handler.contentType()));
	}

	/**
	 * A 400 when the path still holds a {parameter} of a URI template, as a link made from a
	 * template without its values does; null otherwise.
	 */
	public static WebException checkForUnboundParameters(String pathInfo) {
		// Matches a brace pair holding at least one character and no slash or brace, anywhere in
		// the path. So "/emp/{id}" gives a 400, while "/emp/7" and "/a{b/c}" give null.
		if (pathInfo != null && pathInfo.matches(".*\\{[^/{}]+\\}.*")) {
			return WebException.badRequest(Reason.reason("request_path", new TranslatableMessage("The request path holds an unbound URI template parameter: " + pathInfo)));
		}
		return null;
	}

	/**
	 * The service property that each generator uses to declare the content type it handles.
	 */
	private static final String GENERATOR_TYPE = "oracle.dbtools.rt.web.ResourceGenerator";

	/**
	 * Templates are served to whom the scope of their path allows, over any channel.
	 */
	private static final SecurityConfig SECURITY = new SecurityConfig(AuthenticationRealm.RESOURCE_TEMPLATES, LogonRealm.NONE, SecurityConstraint.NONE);
}
