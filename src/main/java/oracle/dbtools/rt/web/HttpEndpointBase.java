/*
 * Serves each request by offering it first to the PL/SQL Gateway (ModApex) when the method is GET
 * or POST, and then to the RESTful dispatchers. Failures from both are collected in a
 * WebErrorResponse, and an error page is rendered at the end if any error was recorded. Before
 * routing, the request gets a default character encoding and HTTPS wrapping through ForceSecure,
 * and the response gets wrapped by AbsoluteLocationHeader. Per-thread resource tracking and
 * connection cache setup are started here and undone in an outer finally. isProcessed sorts the
 * gateway's outcome into processed, not processed or unavailable. That result decides whether the
 * RESTful pass runs and which error is finally reported.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import oracle.dbtools.apex.ErrorResponses;
import oracle.dbtools.apex.ModApex;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DatabaseConfig;
import oracle.dbtools.common.config.db.InvalidBaseException;
import oracle.dbtools.common.diagnostics.DiagnosticContext;
import oracle.dbtools.common.diagnostics.Diagnostics;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.FilePathSyntax;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.ResourceTracker;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.listener.icap.InfectedFileException;
import oracle.dbtools.listener.icap.UnavailableException;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.ServletResponseEntity;
import oracle.dbtools.rt.jdbc.DatabaseConnectionFilter;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplatesDispatcher;

/**
 * Implements the basic functionality shared by HTTP Endpoints.
 */
public class HttpEndpointBase extends HttpServlet
{

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void destroy()
	{
		super.destroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse servletResponse)//
			throws ServletException//
			, IOException
	{
	    // The encoding has to be set before parameters are first read, because the servlet
	    // container decodes parameters with the encoding that is in effect when it parses them.
	    if(request.getCharacterEncoding() == null)
	        request.setCharacterEncoding(Text.defaultEncoding());
		// Called only for its side effect: the container parses the parameters now, using the
		// encoding set just above.
		request.getParameterMap();
		// The HTTPS wrapper is applied first so that AbsoluteLocationHeader is built from the
		// request as ForceSecure presents it.
		request = ForceSecure.instance().apply(request);
		servletResponse = AbsoluteLocationHeader.apply(request, servletResponse);
		//clear leaks
		ResourceTracker.reset();
		// Paired with teardownThread in the outer finally, so cleanup runs even when routing or
		// sending the error page throws.
		DatabaseConfig.connectionCache().setupThread();
		try{
            ServletResponses response = new ServletResponses(getServletContext(), servletResponse);
            // Detect if a request does not have a trailing slash on the context path, e.g., /ords instead of /ords/, as a special case, and treat it
            // as a redirect request. The URI component model cannot distinguish between a missing and empty path.
            // All other paths are checked by the URI component models.
            RedirectException invalidContextRoot = checkForTrailingSlashOnContextPath(request);
            if (invalidContextRoot == null) {
                diagnostics().diagnosticContext(request, true);
                WebErrorResponse errors = errorResponses().errorResponse();
                // Holds the gateway's 503 error response when the gateway is unavailable, so it
                // can be restored if the RESTful pass also fails.
                WebErrorResponse unavailable = null;
                try {
                    String requestPath = request.getPathInfo();
                    if (FilePathSyntax.isValid(requestPath, true)) {
                        debug(request, "Request Path passes syntax validation");
                        // Give mod_plsql a try, and revert to RESTful Services otherwise
                        try {
                            // The request is replaced here, and modApex later reads the JDBC
                            // principal attribute from this returned request.
                            request = DatabaseConnectionFilter.applyDatabaseConnectionInfo(request);
                            debug(request, "Applied database connection info");
                            boolean serviced = false;
                            // Try mod_plsql first only when the method is GET or POST
                            String method = request.getMethod();
                            if (HttpMethod.GET.equals(method) || HttpMethod.POST.equals(method)) {
                                debug(request, "Attempting to process with PL/SQL Gateway");
                                try {
                                    // Any Throwable from the gateway is recorded rather than
                                    // propagated, so isProcessed can classify it.
                                    modApex(request, response.response(), errors);
                                } catch (Throwable t) {
                                    errors.error(t);
                                }
                                // Determine the processing status of the request after attempting to handle it with mod_plsql
                                ProcessingStatus processingStatus = isProcessed(errors);

                                // If mod_plsql processed the request, then clearly no RESTful service should attempt to process it. However, if
                                // mod_plsql did not process or is unavailable, RESTful services should at least attempt to use the request. If both
                                // mod_plsql and RESTful services are unable to process, then any possible error report must be specific to the
                                // request. So, in general a WebException with a status code of 404 is what we want as a result when neither
                                // mod_plsql nor any RESTful service processes a request.

                                switch (processingStatus) {
                                case PROCESSED:
                                    debug(request, "Processed PL/SQL Gateway request");
                                    serviced = true;
                                    break;
                                // A fresh error response replaces the gateway's, so a RESTful
                                // failure is recorded apart from the gateway's 503.
                                case UNAVAILABLE:
                                    debug(request, "PL/SQL Gateway is unavailable, will try to process as a RESTful Service");
                                    unavailable = errors;
                                    errors = errorResponses().errorResponse();
                                    serviced = false;
                                    break;
                                case NOT_PROCESSED:
                                    debug(request, "Not processed as PL/SQL Gateway request");
                                    // The gateway's not-found error is discarded so that it cannot
                                    // mask the RESTful result.
                                    errors.reset();
                                    serviced = false;
                                    break;
                                default:
                                    break;
                                }
                            }
                            // Also reached for every method other than GET and POST, because
                            // serviced then stays false.
                            if (!serviced) {
                                try {
                                    debug(request, "Attempting to process as a RESTful Service");
                                    restfulServices(request, response);
                                } catch (Throwable t) {
                                    errors.error(t);
                                }
                                // Finally check for unavailability.
                                if (unavailable != null && ProcessingStatus.PROCESSED != isProcessed(errors)) {
                                    errors.reset();
                                    errors = unavailable;
                                    debug(request, "Unable to process as a RESTful Service, reverting to Unavailable error reported by PL/SQL Gateway");
                                }
                            }
                        } catch (InvalidBaseException e) {
                            // An InvalidBaseException raised anywhere in the routing block becomes
                            // a permanent redirect to the base it reports as correct.
                            debug(request, "Request URL is missing trailing slash, doing permanent redirect to correct location");
                            errors.error(RedirectException.permanentRedirect(e.correctBase()));
                        }
                    } else {
                        // A path that fails the syntax check gets a dedicated error if it contains
                        // unbound template parameters, and otherwise a generic 400 on
                        // request_path.
                        WebException unboundParameters = ResourceTemplatesDispatcher.checkForUnboundParameters(request.getPathInfo());
                        if (unboundParameters == null) {
                            errors.badRequest("request_path", new TranslatableMessage(ResourceTemplateMessages.class, "HttpEndpointBase.1", "The request path contains illegal characters"));
                            debug(request, "The request path contains illegal characters");
                        } else {
                            debug(request, "The request path contains unbound URI Template parameters");
                            errors.error(unboundParameters);
                        }
                    }
                } finally {
                    // Runs even when an exception escapes routing, so any recorded error is still
                    // rendered together with the request's diagnostic log.
                    if (errors.hasError()) {//was an error
                        LOG.fine(errors.cause());
                        String log = diagnostics().diagnosticContext(request).toString();
                        response.sendResponse(request(request),errorResponses().errorPage(errors,log));
                    }
                }
            } else {
                // The context-root redirect is sent directly, before any diagnostic context is set
                // up or routing is attempted.
                response.sendResponse(request(request), invalidContextRoot);
            }
        } finally {
            DatabaseConfig.connectionCache().teardownThread();
            ResourceTracker.dumpAndClearLeaks();
		}

	}

	private enum ProcessingStatus
	{
		PROCESSED, NOT_PROCESSED, UNAVAILABLE;
	}

	/**
	 * For context path "/ords" and request URI "/ords", this returns a redirect to "/ords/". A
	 * request URI of "/ords/" does not match, and a context path of "/" is excluded.
	 */
	private RedirectException checkForTrailingSlashOnContextPath(HttpServletRequest request) {
        String absolutePath = request.getRequestURI();
        String contextPath = request.getContextPath();
        if (contextPath.equals(absolutePath) && !"/".equals(contextPath)) {
            return RedirectException.permanentRedirect(contextPath + "/");
        }
        return null;
    }

    /**
     * These three services are looked up through ServiceLocator on every call rather than cached
     * in fields.
     */
    private final RequestDispatchers dispatchers() {
		return ServiceLocator.acquire(RequestDispatchers.class);
	}

	private final Diagnostics diagnostics()
	{
		return ServiceLocator.acquire(Diagnostics.class);
	}

	private WebErrorResponses errorResponses()
	{
		return ServiceLocator.acquire(WebErrorResponses.class);
	}

	/**
	 * No error, or an error that is not a WebException, gives PROCESSED. A 404 gives
	 * NOT_PROCESSED. A 503 gives UNAVAILABLE, unless its cause is a JDBCException of kind
	 * LIMIT_EXCEEDED, which gives PROCESSED. Any other WebException status gives PROCESSED.
	 */
	private ProcessingStatus isProcessed(WebErrorResponse errors)
	{
		// Case 1: No exception, so successful processing.
		Throwable cause = errors.cause();
		if (cause != null && cause instanceof WebException) {
			HttpStatusCode statusCode = ((WebException) cause).statusCode();
			// Case 2: Exception occurred, but not a 404 Not Found, so successful processing.
			if (HttpStatusCode.NOT_FOUND.equals(statusCode))
				return ProcessingStatus.NOT_PROCESSED;
			if(HttpStatusCode.SERVICE_UNAVAILABLE.equals(statusCode)) {
				Throwable rootCause = cause.getCause();
				if(rootCause instanceof JDBCException) {
					JDBCException jdbcException = (JDBCException)rootCause;
					if(JDBCException.Kind.LIMIT_EXCEEDED.equals(jdbcException.kind()))
						// We've gone further than our mod_plsql colleagues will have, so indicate that we've processed the request.
						return ProcessingStatus.PROCESSED;
				}
				return ProcessingStatus.UNAVAILABLE;
			}
		}
		return ProcessingStatus.PROCESSED;
	}

	private void debug(HttpServletRequest request, CharSequence msg) {
		diagnosticContext(request).log(msg);
	}
	
	/**
	 * Falls back to DiagnosticContext.DISABLED when the lookup throws, so a failed lookup only
	 * logs at fine level and does not abort request handling.
	 */
	private DiagnosticContext diagnosticContext(HttpServletRequest req) {
	    DiagnosticContext result = DiagnosticContext.DISABLED;
	    try {
            Diagnostics diagnostics = ServiceLocator.acquire(Diagnostics.class);
            result = diagnostics.diagnosticContext(req);
        } catch (Throwable t) {
            LOG.fine(t);
            // don't rethrow t
        }
        return result;
    }

	/*
	 * Hands the request to the PL/SQL Gateway, reporting any failure
	 * through the given error response
	 */
	private void modApex(//
			HttpServletRequest request//
			, HttpServletResponse response //
	    , WebErrorResponse errors)//
			throws ServletException//
			, IOException
	{

		JDBCPrincipal jdbcPrincipal = //
				(JDBCPrincipal) request.getAttribute(DatabaseConnectionFilter.JDBC_PRINCIPAL_ATTRIBUTE);
		if (jdbcPrincipal == null) {
			//Indicates that gateway is not enabled
			if (LOG.isLoggable(Log.INFO))
				LOG.info("No DB connection found for: " + request.getRequestURI());
			// A missing principal is reported as not found, which isProcessed classes as not
			// processed, so the request falls through to RESTful Services.
			errors.notFound();
		} else {
			// The wrapper shares the same error response, so its output stream comes from errors.
			DefaultServletResponseWrapper wrapper = new DefaultServletResponseWrapper(//
					response, errors);
			try {
				modApex.service(request, wrapper, getServletContext(), errors);
			} catch (JDBCException e) {
				// checkForDbLimitExceeded turns a limit error into a 503 that isProcessed treats
				// as processed, so no RESTful pass follows. Other JDBCExceptions are rethrown
				// unchanged and recorded by service.
				throw checkForDbLimitExceeded(e);
			} catch (ConnectionPoolException e) {
				LOG.severe(e);
				// A pool that does not exist falls through to RESTful Services as not found. Any
				// other pool error becomes a 503, which isProcessed classes as unavailable.
				if(ConnectionPoolException.Error.DOES_NOT_EXIST==e.error())
					errors.notFound();
				else
					errors.serviceUnavailable(e);
			}
		}
	}

	/**
	 * Returns the exception rather than throwing it, so callers write "throw
	 * checkForDbLimitExceeded(e)". Kinds other than LIMIT_EXCEEDED come back as the same
	 * JDBCException.
	 */
	private static RuntimeException checkForDbLimitExceeded(JDBCException e) {
		if(JDBCException.Kind.LIMIT_EXCEEDED==e.kind()) {
			Reason reason = Reason.reason("db.limit", new TranslatableMessage(ResourceTemplateMessages.class, "HttpEndpointBase.2", "This request exceeded a database limit"));
			return WebException.serviceUnavailable().cause(e).reasons(reason);
		} else
			return e;
	}
	
	private RequestEntity request(HttpServletRequest request) throws IOException
	{
		return Requests.request(request);
	}

	private void restfulServices(HttpServletRequest request//
			, ServletResponses response)//
			throws IOException
			,ServletException
	{
		ETags etags = new ETags();
		Entity res = null;
		RequestEntity req = null;
		try {
			req = request(request);
			// The precondition check runs against the dispatchers before the resource produces its
			// response entity.
			HttpResource httpResponse = etags.checkPrecondition(req, dispatchers());
			res = httpResponse.response(req);
			// A ServletResponseEntity writes straight to the servlet response. Any other entity is
			// sent through ServletResponses along with the request path.
			if (res instanceof ServletResponseEntity) {
			    ServletResponseEntity servletResp = (ServletResponseEntity)res;
			    servletResp.respond(response.response());
			} else {
	            response.sendResponse(req.path(),res);
	        }
		} catch (URIs.IllegalURIException e) {
			throw WebException.badRequest(Reason.reason("uri", e.getTranslatableMessage())).cause(e);
		} catch (JDBCException e) {
			throw checkForDbLimitExceeded(e);
		} catch (ConnectionPoolException e){
			throw WebException.serviceUnavailable().cause(e);
		} catch (InfectedFileException e){
			throw WebException.badRequest(Reason.reason("request.body",new TranslatableMessage(ResourceTemplateMessages.class,"HttpEndpointBase.0","Content is infected"))).cause(e);
		} catch (UnavailableException e){
			throw WebException.serviceUnavailable().cause(e).reasons(Reason.reason("cause",e.getTranslatableMessage()));
		} finally {
		    // The request and response entities are closed whether dispatch succeeds or throws.
		    Closeables.close(req, res);
		}
	}

	/**
	 * A ServletResponseWrapper that rejects error reporting through <code>sendError()</code> and
	 * <code>setStatus()</code>, drops the X-ORACLE-IGNORE header and normalizes Content-Disposition
	 */
	private static class DefaultServletResponseWrapper extends HttpServletResponseWrapper
	{
	    private final WebErrorResponse errorResponse;
		public DefaultServletResponseWrapper(HttpServletResponse response //
		    , WebErrorResponse errorResponse)//
		{
			super(response);
			this.errorResponse = errorResponse;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
        public void addHeader(String name, String value) {
			// The ignore header name is matched case-insensitively and dropped without any error.
			if (!IGNORE_HEADER.equalsIgnoreCase(name)) {
				if (HttpHeader.CONTENT_DISPOSITION.matches(name)) {
					CharSequence normalized = ContentDisposition.normalize(value);
					LOG.fine("Normalized Content-Disposition from: " + value + " to : " + normalized);
					value = normalized.toString();
				}
				super.addHeader(name, value);
			}
			// else drop header
		}

		/**
		 * Does nothing, so the gateway cannot commit the response through this call.
		 */
		@Override
        public void flushBuffer() throws IOException
		{
			//prevent flush
	    }

		/**
		 * {@inheritDoc}
		 */
		@Override
        public ServletOutputStream getOutputStream() throws IOException
		{
			// Output goes through errorResponse, which is given the wrapped response's own stream
			// to work with.
			return errorResponse.getOutputStream(super.getOutputStream());
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
        @Deprecated
		public void sendError(int sc) throws IOException
		{
			throw new IllegalStateException("Use ErrorResponse.error() instead");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
        @Deprecated
		public void sendError(int sc, String msg) throws IOException
		{
			throw new IllegalStateException("Use ErrorResponse.error() instead");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
        public void setStatus(int sc)
		{
			// Only non-error statuses reach the wrapped response; error statuses must be reported
			// through the error response instead.
			if (ErrorResponses.isError(sc)) {
				throw new IllegalStateException("Use ErrorResponse.error() instead");
			} else {
				super.setStatus(sc);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
        @Deprecated
		public void setStatus(int sc, String sm)
		{
			throw new IllegalStateException(
					"Use ErrorResponse.error() if reporting an error or setStatus(int) otherwise");
		}

		/**
		 * The X-ORACLE-IGNORE header name.
		 */
		private static final String IGNORE_HEADER = "X-ORACLE-IGNORE";

	}

	/**
	 * One ModApex per servlet instance, shared by every request this servlet serves.
	 */
	private final ModApex modApex = new ModApex();

	private static final Log LOG = Log.get(HttpEndpointBase.class);

	/**
	 * serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;

}
