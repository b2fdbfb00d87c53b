/*
 * Makes at most one log per request, stored as an attribute named after DiagnosticContext, and
 * returns the shared DISABLED log whenever the request has none.
 */
package oracle.dbtools.common.diagnostics;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Log;

/**
 * Gives each request its debug log, kept as a request attribute. A request is logged when this
 * class's logger takes FINE messages.
 */
@Service
public class Diagnostics {

	/**
	 * The request's log, DISABLED when none was made.
	 */
	public DiagnosticContext diagnosticContext(HttpServletRequest request) {
		return diagnosticContext(request, false);
	}

	public DiagnosticContext diagnosticContext(HttpServletRequest request, boolean create) {
		Object context = request.getAttribute(ATTRIBUTE);
		// A log is made only when create is asked for and FINE is on; once made, it is returned
		// even if the level later changes.
		if (context == null && create && LOG.isLoggable(Level.FINE)) {
			context = new DiagnosticContext(true);
			request.setAttribute(ATTRIBUTE, context);
		}
		return context == null ? DiagnosticContext.DISABLED : (DiagnosticContext) context;
	}

	private static final String ATTRIBUTE = DiagnosticContext.class.getName();

	private static final Log LOG = Log.get(Diagnostics.class);
}
