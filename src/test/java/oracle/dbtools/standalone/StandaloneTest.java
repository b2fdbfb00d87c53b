/*
 * Builds a WAR around EchoServlet with TestWar, runs its configdir and user commands, starts the
 * standalone server once for the whole class, and checks its answers over HTTP. The static server
 * and port are set in start and shared by every test, so no test may stop or reconfigure the
 * server; stop destroys the process after the last test. Requests go through open, which never
 * follows redirects and adds Basic credentials when given them. They also go through get, which
 * folds status and body into one string so that a single assertEquals checks both.
 */
package oracle.dbtools.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.test.TestWar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The standalone server, started with java -jar on a WAR whose web.xml has a servlet and a
 * security constraint, with a user made by the user command.
 */
public class StandaloneTest {

	/**
	 * As a class rule, the folder exists before start runs and is deleted after stop; the WAR, the
	 * config folder and the images all live in it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Process server;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		TestWar war = new TestWar(tmp.getRoot(), WEB_XML);
		war.run(null, "configdir", tmp.newFolder("config").getPath());
		// The input lines reach the command through a pseudo-terminal. Later ann signs in with
		// secret and holds Admin, while bob holds only Clerk.
		war.run("secret\nsecret\n", "user", "ann", "Admin");
		war.run("other\nother\n", "user", "bob", "Clerk");
		// cy gets no role, and the password keeps its colon and trailing space: the credentials
		// test accepts a:b with the space and refuses it without.
		war.run("a:b \na:b \n", "user", "cy");
		File images = tmp.newFolder("images");
		FileOutputStream out = new FileOutputStream(new File(images, "logo.txt"));
		out.write("a logo".getBytes("UTF-8"));
		out.close();
		// Port 0 makes the system pick a free port, and the socket is closed so the server can
		// bind that port.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		server = war.start(null, "standalone", "--port", Integer.toString(port), "--apex-images", images.getPath());
		BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
		// Blocks on the merged server output until the startup line for this port and the
		// /security/ context appears, so no test runs before the server listens.
		for (String line = log.readLine(); !line.contains("Started, listening on: http://localhost:" + port + "/security/"); line = log.readLine()) {
			assertTrue("the server stopped", line != null);
		}
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	@Test
	public void servesStaticFilesAndTheApplication() throws IOException {
		// /i/ serves the --apex-images folder, so the file written in start comes back unchanged.
		assertEquals("200 a logo", get("/i/logo.txt", null));
		assertEquals("200 user=null principal=null admin=false path=/open greeting=hello", get("/security/open", null));
		String missing = get("/nothing/here", null);
		assertTrue(missing, missing.startsWith("404 <!DOCTYPE html>"));
	}

	@Test
	public void basicCredentialsAreCheckedAgainstTheCredentialsFile() throws IOException {
		assertEquals("200 user=ann principal=ann admin=true path=/open greeting=hello", get("/security/open", "ann:secret"));
		// A wrong password on an open path is not refused; the request simply runs as anonymous.
		assertEquals("200 user=null principal=null admin=false path=/open greeting=hello", get("/security/open", "ann:wrong"));
		// Basic credentials split at the first colon only, so a password holding a colon and a
		// trailing space still matches.
		assertEquals("200 user=cy principal=cy admin=false path=/open greeting=hello", get("/security/open", "cy:a:b "));
		assertEquals("200 user=null principal=null admin=false path=/open greeting=hello", get("/security/open", "cy:a:b"));
		HttpURLConnection malformed = open("/security/open", null);
		malformed.setRequestProperty("Authorization", "Basic %%%");
		assertEquals(200, malformed.getResponseCode());
	}

	@Test
	public void aConstraintNeedsOneOfItsRoles() throws IOException {
		HttpURLConnection anonymous = open("/security/secure/x", null);
		assertEquals(401, anonymous.getResponseCode());
		assertEquals("Basic realm=\"Security Manager\"", anonymous.getHeaderField("WWW-Authenticate"));
		assertEquals(401, open("/security/secure/x", "ann:wrong").getResponseCode());
		// bob's password is right, but Clerk is not Admin, and the answer is 401 rather than 403.
		assertEquals(401, open("/security/secure/x", "bob:other").getResponseCode());
		assertEquals("200 user=ann principal=ann admin=true path=/secure/x greeting=hello", get("/security/secure/x", "ann:secret"));
	}

	@Test
	public void theContextPathIsRedirectedToItsFolder() throws IOException {
		HttpURLConnection bare = open("/security", null);
		assertEquals(301, bare.getResponseCode());
		assertEquals("http://localhost:" + port + "/security/", bare.getHeaderField("Location"));
	}

	private static String get(String path, String credentials) throws IOException {
		HttpURLConnection connection = open(path, credentials);
		int status = connection.getResponseCode();
		// HttpURLConnection throws from getInputStream for status 400 and above, so error bodies
		// are read from getErrorStream.
		InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		return status + " " + StreamCopy.string(body);
	}

	private static HttpURLConnection open(String path, String credentials) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		// If redirects were followed, the 301 for the bare context path would never be seen.
		connection.setInstanceFollowRedirects(false);
		if (credentials != null) {
			connection.setRequestProperty("Authorization", "Basic " + Base64.byteArrayToBase64(credentials.getBytes("UTF-8")));
		}
		return connection;
	}

	private static final String WEB_XML = "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.4\">"
			+ "<context-param><param-name>config.dir</param-name><param-value></param-value></context-param>"
			+ "<context-param><param-name>greeting</param-name><param-value>hello</param-value></context-param>"
			+ "<servlet><servlet-name>echo</servlet-name><servlet-class>" + EchoServlet.class.getName() + "</servlet-class></servlet>"
			+ "<servlet-mapping><servlet-name>echo</servlet-name><url-pattern>/*</url-pattern></servlet-mapping>"
			+ "<security-constraint><web-resource-collection><url-pattern>/secure/*</url-pattern></web-resource-collection>"
			+ "<auth-constraint><role-name>Admin</role-name></auth-constraint></security-constraint></web-app>";
}
