/*
 * Echoes, as plain text, the remote user, principal name, whether the user is in the Admin role,
 * the path info and the context's greeting init parameter, so tests can see what the container
 * passes to the application.
 */
package oracle.dbtools.standalone;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers with what the container tells the application of the request.
 */
public class EchoServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType("text/plain");
		// A missing principal prints as the word null instead of throwing.
		resp.getWriter().print("user=" + req.getRemoteUser() + " principal=" + (req.getUserPrincipal() == null ? null : req.getUserPrincipal().getName())
				+ " admin=" + req.isUserInRole("Admin") + " path=" + req.getPathInfo() + " greeting=" + getServletContext().getInitParameter("greeting"));
	}

	private static final long serialVersionUID = 1L;
}
