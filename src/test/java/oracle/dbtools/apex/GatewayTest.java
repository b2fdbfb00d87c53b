package oracle.dbtools.apex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import icap.StandInIcapServer;
import oracle.dbtools.cloud.idm.ListenerIdmRoleLookup;
import oracle.idm.security.cloudservices.ServiceAdminManager;
import oracle.dbtools.apex.hooks.IPreProcessor;
import oracle.dbtools.apex.hooks.ProcessorRegistry;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.ConfigurationsBuilder;
import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.config.db.DatabaseConfig;
import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;

/**
 * The PL/SQL gateway on procedures of the stand-in database, called as the web runtime calls it:
 * a servlet that sets the request's pool and hands the request to ModApex.
 */
public class GatewayTest {

	/**
	 * A ClassRule, so one folder serves every test and is deleted after the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Tomcat tomcat;
	private static int port;
	private static StandInIcapServer icap;
	private static InMemoryDirectoryServer ldap;

	@BeforeClass
	public static void start() throws Exception {
		// The folder that the FILES directory object points at; bfile_file reads b.txt from it.
		File files = tmp.newFolder("files");
		write(new File(files, "b.txt"), "bfile body");
		File script = tmp.newFile("init.sql");
		// Creates the documents table where uploads are stored and the calls table that audit_call
		// and log_call write to, plus every procedure the tests call. Each PL/SQL unit ends with a
		// "/" on its own line; plain statements end with ";".
		write(script, "create table documents (name varchar2(256) primary key, mime_type varchar2(128), doc_size number, dad_charset varchar2(128),"
				+ " last_updated date, content_type varchar2(128), blob_content blob);\n"
				+ "create table calls (what varchar2(4000));\n"
				+ "create or replace procedure hello(name varchar2 default 'world', greeting varchar2 default null) as\nbegin\n  htp.p('Hello ' || name || greeting);\nend;\n/\n"
				+ "create or replace procedure many(v owa.vc_arr) is\nbegin\n  htp.p(v.count || ':' || v(1) || ',' || v(2));\nend;\n/\n"
				+ "create or replace procedure flexible(name_array owa.vc_arr, value_array owa.vc_arr) is\nbegin\n  htp.p(name_array(1) || '=' || value_array(1));\nend;\n/\n"
				+ "create or replace procedure go(url varchar2) is begin owa_util.redirect_url(url); end;\n/\n"
				+ "create or replace procedure teapot is begin owa_util.status_line(418, 'I''m a teapot', false); owa_util.mime_header('text/plain'); htp.p('short and stout'); end;\n/\n"
				+ "create or replace procedure idm_roles(p varchar2 default null) is begin htp.prn(owa_util.get_cgi_env('LISTENER_IDM_ROLES')); end;\n/\n"
				+ "create or replace procedure env is begin htp.prn(owa_util.get_cgi_env('REQUEST_METHOD') || ' ' || owa_util.get_cgi_env('X_ROLE')); end;\n/\n"
				+ "create or replace procedure needs(x varchar2) is begin htp.p(x); end;\n/\n"
				+ "create or replace procedure blob_file is begin owa_util.mime_header('text/plain', false); htp.p('Content-Disposition: attachment; filename=a.txt');"
				+ " owa_util.http_header_close; wpg_docload.download_file(utl_raw.cast_to_raw('blob body')); end;\n/\n"
				+ "create or replace directory files as '" + files.getAbsolutePath() + "'\n/\n"
				+ "create or replace procedure bfile_file is begin owa_util.mime_header('text/plain'); wpg_docload.download_file(bfilename('FILES', 'b.txt')); end;\n/\n"
				+ "create or replace package body shop as\n  procedure buy(item varchar2) is begin htp.p('bought ' || item); end;\nend;\n/\n"
				+ "create public synonym greet for hello;\ncreate synonym store for shop;\n"
				+ "create or replace procedure upload(name varchar2, doc varchar2) is begin htp.p(name || ' ' || doc); end;\n/\n"
				+ "create or replace procedure audit_call(what varchar2) is begin insert into calls values (what); end;\n/\n"
				+ "create or replace procedure log_call(p_init_statement varchar2, p_init_args owa.vc_arr, p_init_vals owa.vc_arr, p_plsql_statement varchar2,"
				+ " p_args owa.vc_arr, p_vals owa.vc_arr) is begin insert into calls values (p_plsql_statement); end;\n/\n");
		// The stub database finds its init script through this property; stop() clears it.
		System.setProperty("stub.db.init", script.getPath());
		InMemoryDirectoryServerConfig directory = new InMemoryDirectoryServerConfig("dc=com");
		directory.addAdditionalBindCredentials("cn=admin", "secret");
		// A null schema turns off schema checking in the in-memory server, so the entries below
		// can use attributes that no schema defines.
		directory.setSchema(null);
		// Caps the connections; the loop in directoryRolesOfTheUserReachTheProcedure relies on
		// this cap.
		directory.setMaxConnections(6);
		ldap = new InMemoryDirectoryServer(directory);
		ldap.startListening();
		ldap.add("dn: dc=com", "objectClass: domain", "dc: com");
		// The entry for csr.faadmin is a member of cn=admins, and the next entry makes that group
		// the admin group of the Database service instance hrdb. The role lookup should therefore
		// find hrdb.
		ldap.add("dn: cn=csr,dc=com", "objectClass: person", "orclmtuid: csr.faadmin", "memberof: cn=admins,dc=com");
		ldap.add("dn: cn=hr,dc=com", "objectClass: service", "orclmtserviceadmingroup: cn=admins,dc=com", "orclMTServiceInstanceName: hrdb",
				"orclMTServiceType: Database");
		// Port 0 lets the ICAP server pick a free port, which is then passed to the configuration.
		icap = StandInIcapServer.start(0);

		ConfigurationFolder.INSTANCE.setup("security", tmp.getRoot().getPath());
		ConfigurationsProvider.INSTANCE.setup();
		// misc.defaultPage answers GET "/", and procedure.preProcess runs audit_call('pre') before
		// each call. log_call receives each statement for logging. The icap.* and idm.* settings
		// point at the servers started above, and the "apex" configuration names the database
		// user.
		ConfigurationsProvider.INSTANCE.update(ConfigurationsBuilder.builder()
				.configuration("defaults", "db.hostname", "localhost", "db.port", "1521", "db.servicename", "gatewaytest", "db.password", "tiger",
						"misc.defaultPage", "hello?name=Default", "procedure.preProcess", "audit_call('pre')", "apex.log.enable", "true",
						"apex.log.procedure", "log_call", "icap.server", "localhost", "icap.port", Integer.toString(icap.port()),
						"idm.rolecheck", "100:1", "idm.host", "localhost:" + ldap.getListenPort(), "idm.user", "cn=admin", "idm.password", "secret")
				.configuration("apex", "db.username", "SCOTT"));
		ServiceLocator.setup(GatewayTest.class.getClassLoader());
		// Registers the pre-processors by class name: RoleHeader adds X_ROLE, and
		// ListenerIdmRoleLookup supplies the directory roles.
		ProcessorRegistry.register(new String[] { RoleHeader.class.getName(), ListenerIdmRoleLookup.class.getName() });
		// Acquired once and used on every request to name the principal of the "apex"
		// configuration.
		final JDBCCallProvider jdbc = ServiceLocator.acquire(JDBCCallProvider.class);

		tomcat = new Tomcat();
		tomcat.setBaseDir(tmp.newFolder("tomcat").getPath());
		// Port 0 picks a free port; the actual port is read back after start.
		tomcat.setPort(0);
		Context context = tomcat.addContext("/security", tmp.getRoot().getPath());
		Tomcat.addServlet(context, "gateway", new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, final HttpServletResponse resp) throws IOException {
				// ModApex takes the database principal from this request attribute.
				req.setAttribute(ModApexContext.JDBC_PRINCIPAL, jdbc.principal("apex"));
				Errors errors = new Errors();
				// The wrapper ignores flushBuffer, so ModApex cannot commit the response. That
				// keeps resp.reset() below possible, since reset throws once a response is
				// committed.
				new ModApex().service(req, new HttpServletResponseWrapper(resp) {
					@Override
					public void flushBuffer() {
						// the page is sent once the errors are known
					}
				}, getServletContext(), errors);
				// A status of 0 means ModApex reported no error. Otherwise the buffered page and
				// headers are discarded and only the recorded status is sent.
				if (errors.status != 0) {
					resp.reset();
					resp.setStatus(errors.status);
				}
			}

			private static final long serialVersionUID = 1L;
		});
		// Every path under /security goes to the gateway servlet.
		context.addServletMapping("/*", "gateway");
		tomcat.start();
		port = tomcat.getConnector().getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		icap.stop();
		ldap.shutDown(true);
		ServiceLocator.teardown();
		ConfigurationsProvider.INSTANCE.teardown();
		ConfigurationFolder.INSTANCE.teardown();
		System.clearProperty("stub.db.init");
	}

	@Test
	public void getAndPostCallTheProcedureWithTheirParameters() throws IOException {
		// htp.p ends its line, which gives the trailing "\n" in the expected body.
		assertEquals("200 text/html;charset=UTF-8 Hello Ann\n", get("/hello?name=Ann"));
		assertEquals("200 text/html;charset=UTF-8 Hello Bob\n", post("/hello", "application/x-www-form-urlencoded", "name=Bob".getBytes("UTF-8")));
		// "/" runs the configured default page, hello?name=Default.
		assertEquals("200 text/html;charset=UTF-8 Hello Default\n", get("/"));
		// The "!" prefix passes all parameters as the name_array and value_array pair.
		assertEquals("200 text/html;charset=UTF-8 a=1\n", get("/!flexible?a=1"));
	}

	@Test
	public void parametersAreBoundSingleRepeatedAndEmpty() throws IOException {
		// The repeated v is bound as one owa.vc_arr of two values.
		assertEquals("200 text/html;charset=UTF-8 2:x,y\n", get("/many?v=x&v=y"));
		// The empty name is passed as null rather than omitted, so the default 'world' does not
		// apply: 'Hello ' || null || '!' gives "Hello !".
		assertEquals("an empty value is null", "200 text/html;charset=UTF-8 Hello !\n", get("/hello?name=&greeting=!"));
	}

	@Test
	public void proceduresAreFoundByOwnerPackageAndSynonym() throws IOException {
		// These cover a package procedure, an owner-qualified name, a public synonym and a private
		// synonym of the package.
		assertEquals("200 text/html;charset=UTF-8 bought milk\n", get("/shop.buy?item=milk"));
		assertEquals("200 text/html;charset=UTF-8 Hello Owner\n", get("/SCOTT.hello?name=Owner"));
		assertEquals("200 text/html;charset=UTF-8 Hello Syn\n", get("/greet?name=Syn"));
		assertEquals("200 text/html;charset=UTF-8 bought tea\n", get("/store.buy?item=tea"));
	}

	@Test
	public void unknownProceduresAndWrongParametersAreRefused() throws IOException {
		assertEquals(404, status(get("/nosuch")));
		assertEquals(404, status(get("/a/b/c")));
		// needs has a required x and none is given, so the call is refused with 400.
		assertEquals(400, status(get("/needs")));
		// The response code is read directly because the 405 may come with no body.
		assertEquals(405, open("/hello", "DELETE").getResponseCode());
	}

	@Test
	public void theHeadersOfThePageAreApplied() throws IOException {
		// Redirects are not followed (see open), so the 302 and its Location stay visible.
		HttpURLConnection redirect = open("/go?url=http://example.com/x", "GET");
		assertEquals(302, redirect.getResponseCode());
		assertEquals("http://example.com/x", redirect.getHeaderField("Location"));
		assertEquals(418, status(get("/teapot")));
		// REQUEST_METHOD gives GET and RoleHeader supplies admin. htp.prn adds no newline.
		assertEquals("200 text/html;charset=UTF-8 GET admin", get("/env"));
	}

	@Test
	public void directoryRolesOfTheUserReachTheProcedure() throws IOException {
		// OAM_REMOTE_USER names the user whose directory roles are looked up. The same p value is
		// sent in the query here and in the form body below, and both give "hrdb,".
		HttpURLConnection page = open("/idm_roles?p=100:1", "GET");
		page.setRequestProperty("OAM_REMOTE_USER", "csr.faadmin");
		assertEquals("200 text/html;charset=UTF-8 hrdb,", response(page));
		HttpURLConnection form = open("/idm_roles", "POST");
		form.setRequestProperty("OAM_REMOTE_USER", "csr.faadmin");
		form.setDoOutput(true);
		form.getOutputStream().write("p=100:1".getBytes("UTF-8"));
		assertEquals("200 text/html;charset=UTF-8 hrdb,", response(form));
		// There are more lookups than the directory's cap of 6 connections, so the loop passes
		// only if each lookup releases its connection.
		for (int i = 0; i < 8; i++) {
			assertEquals("[hrdb]", new ServiceAdminManager().getManagedServices("localhost:" + ldap.getListenPort(), "cn=admin", "secret", "csr.faadmin")
					.get("Database").toString());
		}
	}

	@Test
	public void filesAreDownloaded() throws IOException {
		HttpURLConnection blob = open("/blob_file", "GET");
		// The Content-Disposition header comes from the procedure's htp.p between mime_header(...,
		// false) and http_header_close.
		assertEquals("blob body", StreamCopy.string(blob.getInputStream()));
		assertEquals("attachment; filename=a.txt", blob.getHeaderField("Content-Disposition"));
		// The body is read through the FILES directory from files/b.txt.
		assertEquals("200 text/plain;charset=UTF-8 bfile body", get("/bfile_file"));
	}

	@Test
	public void uploadsAreScannedAndStored() throws Exception {
		String clean = post("/upload", "multipart/form-data; boundary=XYZ", multipart("notes.txt", "some notes"));
		// upload receives the field name as Ann and doc as the stored document's name, matched as
		// F<digits>/notes.txt.
		assertTrue(clean, clean.matches("200 text/html;charset=UTF-8 Ann F\\d+/notes.txt\n"));
		Connection conn = DatabaseConfig.getConnection("apex");
		try {
			// The document name is the text after the last space without the final newline: "… Ann
			// F12/notes.txt\n" gives "F12/notes.txt".
			ResultSet rs = conn.createStatement().executeQuery("select mime_type, doc_size, blob_content from documents where name = '" + clean.substring(clean.lastIndexOf(' ') + 1, clean.length() - 1) + "'");
			assertTrue(rs.next());
			assertEquals("text/plain", rs.getString(1));
			// 10 is the byte length of "some notes".
			assertEquals(10, rs.getInt(2));
			assertEquals("some notes", new String(rs.getBytes(3), "UTF-8"));
			// The second file's content is expected to be refused with 400 once the upload is
			// scanned.
			assertEquals(400, status(post("/upload", "multipart/form-data; boundary=XYZ",
					multipart("eicar.com", "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*"))));

			rs = conn.createStatement().executeQuery("select count(*) from calls where what = 'pre'");
			assertTrue(rs.next());
			// The check is > 0 rather than an exact count, because every request runs the
			// pre-process statement and the tests share the database.
			assertTrue("the pre-processing statement ran", rs.getInt(1) > 0);
			rs = conn.createStatement().executeQuery("select count(*) from calls where what like 'begin %upload(%'");
			assertTrue(rs.next());
			assertTrue("the call was logged", rs.getInt(1) > 0);
		} finally {
			Closeables.close(conn);
		}
		// With the ICAP server stopped, the scan cannot run and the upload is expected to get 503.
		// This must come last in the method, after the other uploads.
		icap.stop();
		assertEquals(503, status(post("/upload", "multipart/form-data; boundary=XYZ", multipart("late.txt", "too late"))));
	}

	/**
	 * An extension that names the user's role in the CGI environment.
	 */
	public static class RoleHeader implements IPreProcessor {
		@Override
		public STATUS preProcess(ModApexContext ctx) {
			// Adds X_ROLE to the CGI environment, where the env procedure reads it.
			ctx.addHeader("X_ROLE", "admin");
			return STATUS.MODIFIED;
		}
	}

	/**
	 * Keeps the last error, as the web runtime's error response does.
	 */
	private static final class Errors implements ErrorResponse {

		@Override
		public void notFound() {
			error(404);
		}

		@Override
		public void notFound(Throwable cause) {
			error(404);
		}

		@Override
		public void serviceUnavailable(Throwable cause) {
			error(503);
		}

		@Override
		public void methodNotAllowed(String method, String... supportedMethods) {
			error(405);
		}

		@Override
		public void badRequest(String target, TranslatableMessage msg) {
			error(400);
		}

		@Override
		public void internalError(Throwable cause) {
			error(500);
		}

		@Override
		public void error(Throwable cause) {
			error(500);
		}

		@Override
		public void error(int statusCode) {
			status = statusCode;
		}

		private int status;
	}

	private static byte[] multipart(String file, String content) throws IOException {
		// A body with boundary XYZ holding the field name=Ann and a text/plain file field doc.
		// Lines end in CRLF as multipart requires, and ISO-8859-1 encodes each character as one
		// byte.
		return ("--XYZ\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nAnn\r\n--XYZ\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"" + file
				+ "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n--XYZ--\r\n").getBytes("ISO-8859-1");
	}

	private static int status(String response) {
		// The first three characters of a response() string are the status code.
		return Integer.parseInt(response.substring(0, 3));
	}

	private static String get(String path) throws IOException {
		return response(open(path, "GET"));
	}

	private static String post(String path, String type, byte[] body) throws IOException {
		HttpURLConnection connection = open(path, "POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", type);
		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();
		return response(connection);
	}

	private static HttpURLConnection open(String path, String method) throws IOException {
		// All requests go under the /security context that start() creates.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/security" + path).openConnection();
		connection.setRequestMethod(method);
		// Lets the tests see a 302 and its Location header.
		connection.setInstanceFollowRedirects(false);
		return connection;
	}

	private static String response(HttpURLConnection connection) throws IOException {
		int status = connection.getResponseCode();
		// HttpURLConnection throws from getInputStream for a status of 400 or above, so the error
		// stream is used there. It may be null when the body is empty.
		InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		return status + " " + connection.getContentType() + " " + (body == null ? "" : StreamCopy.string(body));
	}

	private static void write(File file, String text) throws IOException {
		OutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
