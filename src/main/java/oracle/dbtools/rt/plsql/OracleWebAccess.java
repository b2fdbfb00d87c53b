/*
 * Runs PL/SQL Web Toolkit blocks on a JDBC transaction, before and after the caller's own call.
 * init passes the HTTP request to owa.init_cgi_env as CGI variables and resets the htp buffer.
 * Afterwards, response fetches the buffered page through htp.get_page and turns it into an Entity.
 * Both steps must run on the same transaction's connection, because the htp buffer is package
 * state of that database session, and init must come first.
 */
package oracle.dbtools.rt.plsql;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCTransaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.jdbc.OracleCallableStatement;

/**
 * The PL/SQL Web Toolkit around a block: the CGI environment of the request set before it runs,
 * and the page it printed (htp) read after.
 */
class OracleWebAccess {

	OracleWebAccess(JDBCCallProvider jdbc) {
		this.jdbc = jdbc;
	}

	void init(JDBCTransaction txn, RequestEntity request) throws SQLException {
		HttpServletRequest servletRequest = Requests.servletRequest(request);
		List<String> names = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		// The request line variables come first. Names and values stay index-aligned because each
		// name is added together with its value.
		names.add("REQUEST_METHOD");
		values.add(servletRequest.getMethod());
		names.add("PATH_INFO");
		values.add(servletRequest.getPathInfo());
		names.add("QUERY_STRING");
		values.add(servletRequest.getQueryString());
		for (Enumeration<String> headers = servletRequest.getHeaderNames(); headers.hasMoreElements();) {
			String header = headers.nextElement();
			// Header names become CGI style, so Content-Type becomes HTTP_CONTENT_TYPE.
			names.add("HTTP_" + header.toUpperCase().replace('-', '_'));
			values.add(servletRequest.getHeader(header));
		}
		CallableStatement init = txn.connection().prepareCall(INIT);
		try {
			OracleCallableStatement call = (OracleCallableStatement) init;
			// Both lists are bound as PL/SQL index-by tables of VARCHAR elements of up to 4000
			// characters, with the list size as both the maximum and the current length.
			call.setPlsqlIndexTable(1, names.toArray(new String[names.size()]), names.size(), names.size(), Types.VARCHAR, 4000);
			call.setPlsqlIndexTable(2, values.toArray(new String[values.size()]), values.size(), values.size(), Types.VARCHAR, 4000);
			// The count tells init_cgi_env how many entries of the two tables to read.
			call.setInt(3, names.size());
			// The last placeholder of INIT receives the session id and must be registered for the
			// block to execute.
			call.registerOutParameter(4, Types.VARCHAR);
			call.execute();
		} finally {
			// Closed in finally, so a failed execute does not leave the statement open.
			Closeables.close(init);
		}
	}

	/**
	 * What the block printed: the header lines it printed first (as owa_util.mime_header does),
	 * then the page; an HTML page when it printed none.
	 */
	Entity response(JDBCTransaction txn) throws SQLException, IOException {
		CallableStatement page = txn.connection().prepareCall(GET_PAGE);
		try {
			page.registerOutParameter(1, Types.VARCHAR);
			// The page arrives as a CLOB in the second placeholder. The other placeholders are
			// registered because every ? of GET_PAGE must be bound.
			page.registerOutParameter(2, Types.CLOB);
			page.registerOutParameter(3, Types.VARCHAR);
			page.registerOutParameter(4, Types.VARCHAR);
			page.execute();
			// A block that printed nothing yields an empty body rather than null.
			String text = page.getString(2) == null ? "" : page.getString(2);
			EntityHeadersBuilder headers = Entities.headers();
			// A blank line ends the header block, and the text before it counts as headers only if
			// every line contains a colon. For example, "Content-type: text/plain\n\nhi" gives the
			// header Content-type with the value text/plain, and the body hi.
			int end = text.indexOf("\n\n");
			if (end >= 0 && text.substring(0, end).matches("([^:\n]+:[^\n]*\n?)+")) {
				for (String line : text.substring(0, end).split("\n")) {
					// Splits at the first colon and trims both sides, so a value may itself
					// contain colons.
					headers.header(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
				}
				// Skips both newlines so the body starts just after the blank line.
				text = text.substring(end + 2);
			} else {
				// Without a valid header block, the whole text is the body and is typed as HTML.
				headers.header(HttpHeader.CONTENT_TYPE, ContentTypes.HTML);
			}
			return Entities.entity(StreamCopy.toInputStream(text), headers.build());
		} finally {
			Closeables.close(page);
		}
	}

	private final JDBCCallProvider jdbc;

	private static final String INIT = "begin\n  owa.init_cgi_env(param_name => ?, param_val => ?, num_params => ?);\n  htp.init;\n"
			+ "  ? := dbms_session.unique_session_id;\nend;";
	private static final String GET_PAGE = "begin\n  ? := null;\n  ? := htp.get_page;\n"
			+ "  ? := case when wpg_docload.is_file_download then 'true' else 'false' end;\n  wpg_docload.get_download_file(?);\nend;";
}
