/*
 * Runs the web runtime end to end in an embedded Tomcat. It serves the context /security, with
 * HttpEndpointBase mapped to every path, SCListener as application listener, and the configuration
 * folder passed as the config.dir parameter. The class-level start writes three things: an SQL
 * script named by the stub.db.init system property, a services list of the nested services on a
 * URLClassLoader that becomes the context's parent loader, and a configuration folder with
 * defaults, two pools, a credentials file and a URL mapping. All tests then make HTTP calls to the
 * one shared server through call, send and body; a test that restarts it must leave it running on
 * the configured folder again.
 */
package oracle.dbtools.rt.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.authenticator.NonLoginAuthenticator;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.realm.UserDatabaseRealm;
import org.apache.catalina.users.MemoryUserDatabase;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.dbtools.common.authentication.AuthenticationChallenge;
import oracle.dbtools.common.authentication.AuthenticationResult;
import oracle.dbtools.common.authentication.HeaderCallback;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.rt.authentication.AuthenticationRealm;
import oracle.dbtools.rt.authentication.Authenticates;
import oracle.dbtools.rt.authentication.RealmAuthenticator;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.authentication.Principals;
import oracle.dbtools.rt.authentication.file.FileUser;
import oracle.dbtools.rt.home.tenants.BDBIdentifiers;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.ScopeAuthorizationPolicies;
import oracle.dbtools.rt.oauth.bdb.BDBScopesProvider;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;

/**
 * The servlet and listener of the product's web.xml in an embedded Tomcat 7, on configuration
 * folders written as the setup command writes them and a procedure of the stand-in database. The
 * application also finds the dispatchers and the authenticator below, listed in a services list of
 * its parent class loader.
 */
public class WebRuntimeTest {

	/**
	 * A class rule, so the folders live for the whole class run and the restarted servers can keep
	 * using them.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Static because start runs once for the class and tests that restart the server reuse these
	 * fields.
	 */
	private static Tomcat tomcat;
	private static File configured;
	private static ClassLoader services;

	@BeforeClass
	public static void start() throws Exception {
		// The script makes two procedures, two privilege tables with grant rows for security group
		// -2, and an emp table with three rows for the query templates.
		File script = tmp.newFile("init.sql");
		write(script, "create or replace procedure hello(name varchar2 default 'world') as\nbegin\n  htp.p('Hello ' || name);\nend;\n/\n"
				+ "create or replace procedure go(url varchar2) is begin owa_util.redirect_url(url); end;\n/\n"
				+ "create table wwv_flow_rt$apex_account_privs (security_group_id number, privilege_id number, user_name varchar2(255));\n"
				+ "insert into wwv_flow_rt$apex_account_privs values (-2, 3, 'DAN');\ninsert into wwv_flow_rt$apex_account_privs values (-2, 1, 'DAN');\n"
				+ "create table wwv_flow_rt$idm_privs (security_group_id number, privilege_id number, group_name varchar2(255));\n"
				+ "insert into wwv_flow_rt$idm_privs values (-2, 3, 'Auditors');\n"
				+ "create table emp (id number, name varchar2(20));\ninsert into emp values (1, 'Ann');\ninsert into emp values (2, 'Bo');\n"
				+ "insert into emp values (3, 'Cy');\n");
		// Set before any server starts, so the runtime's database can find the script when it
		// first connects.
		System.setProperty("stub.db.init", script.getPath());
		// Names the three dispatchers and the authenticator below; the loader exposes the services
		// folder so the list is found at META-INF/services.list.
		write(new File(tmp.getRoot(), "services/META-INF/services.list"), Low.class.getName() + "\n" + High.class.getName() + "\n"
				+ Secured.class.getName() + "\n" + Challenger.class.getName() + "\n");
		// Parented by the test's own loader, so the listed names resolve to these nested classes.
		services = new URLClassLoader(new URL[] { new File(tmp.getRoot(), "services").toURI().toURL() }, WebRuntimeTest.class.getClassLoader());
		configured = tmp.newFolder("configured");
		File security = new File(configured, "security");
		// Settings shared by pools: the database port, service name and password, the header and
		// value that mark a request as https, the headers carrying an external user and roles, and
		// the misc.enableOldFOP switch.
		properties(new File(security, "defaults.xml"), "db.port", "1521", "db.servicename", "webruntime", "db.password", "tiger",
				"security.httpsHeaderCheck", "X-Forwarded-Proto: https", "security.externalUserHeader", "X-User", "security.externalRolesHeader", "X-Roles", "misc.enableOldFOP", "true");
		// apex.xml is a complete pool; broken.xml lacks db.hostname, and url-mapping.xml routes
		// /broken to it.
		properties(new File(security, "conf/apex.xml"), "db.hostname", "localhost", "db.username", "SCOTT");
		properties(new File(security, "conf/broken.xml"), "db.username", "SCOTT");
		// A file user with the Admin role, used by the sign-on and OAuth tests.
		write(new File(security, "credentials"), FileUser.line("carl", "secret".toCharArray(), "Admin") + "\n");
		write(new File(security, "url-mapping.xml"), "<pool-config xmlns=\"http://xmlns.oracle.com/apex/pool-config\"><pool base-path=\"/broken\" name=\"broken\"/></pool-config>");
		start(configured);
	}

	@AfterClass
	public static void stop() throws Exception {
		// destroy follows stop so the connector and context are released before another start.
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	public void notYetConfiguredUntilAConfigurationExists() throws Exception {
		// Stops the shared server so another can run on an empty folder.
		stop();
		File fresh = tmp.newFolder("fresh");
		try {
			start(fresh);
			HttpURLConnection any = call("GET", "anything");
			// With no pool configured, every path redirects to the not-yet-configured page.
			assertEquals(302, any.getResponseCode());
			assertTrue(any.getHeaderField("Location").endsWith("/security/not-yet-configured"));
			String page = body(call("GET", "not-yet-configured"));
			// The page shows the folder's security path with each slash escaped as &#x2F;.
			assertTrue(page.contains(new File(fresh, "security").getAbsolutePath().replace("/", "&#x2F;")));
			stop();
			// Written while stopped; after the restart requests are served normally.
			properties(new File(fresh, "security/conf/apex.xml"), "db.username", "SCOTT");
			start(fresh);
			assertEquals(200, call("GET", "rt/resource/types").getResponseCode());
		} finally {
			// Always brings the shared server back on the configured folder so the other tests
			// find it running.
			stop();
			start(configured);
		}
	}

	@Test
	public void gatewayServesItsProceduresFirst() throws Exception {
		// hello takes name from the query for GET and from the form body for POST; each htp.p line
		// ends in a newline.
		assertEquals("Hello Ann\n", body(call("GET", "hello?name=Ann")));
		HttpURLConnection post = call("POST", "hello", "Content-Type", "application/x-www-form-urlencoded");
		// setDoOutput was enabled by call for POST, so the body can be written before the response
		// is read.
		post.getOutputStream().write("name=Bob".getBytes("UTF-8"));
		assertEquals("Hello Bob\n", body(post));
	}

	@Test
	public void resourceTypesArePublicJsonWithETagPreconditions() throws Exception {
		HttpURLConnection types = call("GET", "rt/resource/types");
		assertEquals(200, types.getResponseCode());
		assertEquals("application/json", types.getContentType());
		String list = body(types);
		// The list must include both built-in handler types.
		assertTrue(list.contains("{\"type\":\"json/query\",\"label\":\"Query\",") && list.contains("{\"type\":\"plsql/block\",\"label\":\"PL/SQL Block\","));
		String etag = types.getHeaderField("ETag");
		// The ETag of the first answer makes If-None-Match give 304, while If-Match with a
		// different tag gives 412.
		assertEquals(304, call("GET", "rt/resource/types", "If-None-Match", etag).getResponseCode());
		assertEquals(412, call("GET", "rt/resource/types", "If-Match", "\"other\"").getResponseCode());
	}

	@Test
	public void errorPagesFollowTheAcceptedFormat() throws Exception {
		// Without an Accept header the error page is HTML; asking for JSON gives just code and
		// message.
		HttpURLConnection html = call("GET", "nothing/here");
		assertEquals(404, html.getResponseCode());
		assertTrue(html.getContentType().startsWith("text/html"));
		HttpURLConnection json = call("GET", "nothing/here", "Accept", "application/json");
		assertEquals(404, json.getResponseCode());
		assertEquals("{\"code\":404,\"message\":\"Not Found\"}", body(json));
		// A control character in the path and a literal {id} left in it both yield error bodies
		// naming the reason.
		assertTrue(body(call("GET", "a%01b", "Accept", "application/json")).contains("illegal characters"));
		assertTrue(body(call("GET", "items/%7Bid%7D", "Accept", "application/json")).contains("unbound URI template parameter"));
	}

	@Test
	public void unreachablePoolIsUnavailableWhenNoServiceAnswers() throws Exception {
		// broken/hello names a procedure, so the gateway asks the pool without a host and gets
		// 503.
		assertEquals(503, call("GET", "broken/hello").getResponseCode());
		assertEquals("no procedure name, so the gateway does not ask the pool", 404, call("GET", "broken/hel-lo").getResponseCode());
	}

	@Test
	public void httpsHeaderMakesLocationsHttps() throws Exception {
		// Locations are absolute; the forwarded https header makes them https and drops the port.
		assertEquals("http://localhost:" + port() + "/security/hello", call("GET", "go?url=hello").getHeaderField("Location"));
		assertEquals("https://localhost/security/hello", call("GET", "go?url=hello", "X-Forwarded-Proto", "https").getHeaderField("Location"));
	}

	@Test
	public void simpleCrossOriginRequestIsAllowed() throws Exception {
		HttpURLConnection cors = call("GET", "rt/resource/types", "Origin", "http://other.example");
		assertEquals("http://other.example", cors.getHeaderField("Access-Control-Allow-Origin"));
	}

	@Test
	public void highestScoringDispatcherServes() throws Exception {
		// Low and High both match scored; High's score of 2 beats Low's 1.
		assertEquals("high", body(call("GET", "scored")));
	}

	@Test
	public void securedResourceAnswersWithTheRealmsChallenge() throws Exception {
		HttpURLConnection secured = call("GET", "secured");
		assertEquals(401, secured.getResponseCode());
		// Secured asks for a secure REST service, and Challenger answers that path with its Basic
		// challenge.
		assertEquals("Basic realm=\"test\"", secured.getHeaderField("WWW-Authenticate"));
	}

	/**
	 * Dispatches its own path only, answering with its lowercased simple class name as plain text;
	 * subclasses change score, path or security in instance initializers.
	 */
	@Service
	public static class Low implements ResourceDispatcher {
		int score = 1;
		String path = "scored";
		SecurityConfig security = SecurityConfigs.NONE;

		@Override
		public Score canDispatch(RequestEntity request) {
			// Any other path gets NO_MATCH.
			return path.equals(request.path()) ? new Score(score, security, null, Collections.<String>emptyList(), false) : NO_MATCH;
		}

		@Override
		public HttpResource dispatch(Score score, RequestEntity request) {
			// Taken from the runtime class, so High answers high and Secured answers secured.
			final String text = getClass().getSimpleName().toLowerCase();
			return new HttpResource() {
				@Override
				public Entity response(RequestEntity request) throws IOException {
					return Entities.entity(new ByteArrayInputStream(text.getBytes("UTF-8")), Entities.headers(HttpHeader.CONTENT_TYPE, "text/plain"));
				}

				@Override
				public String version() {
					return "";
				}
			};
		}
	}

	@Service
	public static class High extends Low implements ResourceDispatcher {
		{
			// Same path as Low, with a higher score.
			score = 2;
		}
	}

	@Service
	public static class Secured extends Low implements ResourceDispatcher {
		{
			path = "secured";
			// Its requests need authentication, which yields the 401 of the secured test.
			security = SecurityConfigs.SECURE_REST_SERVICE;
		}
	}

	/**
	 * Placed in the resource templates realm, with priority 4.
	 */
	@Service(priority = 4)
	@Authenticates(AuthenticationRealm.RESOURCE_TEMPLATES)
	public static class Challenger implements RealmAuthenticator {
		@Override
		public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
			// Reads the X-APEX-PATH header through the callback handler.
			HeaderCallback path = new HeaderCallback("X-APEX-PATH");
			try {
				callbackHandler.handle(new Callback[] { path });
			} catch (Exception e) {
				// authenticate declares no checked exception, so a handler failure is rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
			// The secured path gets an invalid result carrying a Basic challenge for realm test;
			// any other path is left unknown for other authenticators.
			return "secured".equals(path.getValue()) ? AuthenticationResult.invalid(AuthenticationChallenge.builder("Basic").realm("test").build())
					: AuthenticationResult.unknown();
		}
	}

	@Test
	public void scopesAreCreatedListedAndUniqueByName() throws Exception {
		// Sent with the forwarded https header and the external user header configured in
		// defaults.xml, as every scope request here is.
		HttpURLConnection created = send("POST", "oauth2/scopes/", "application/json",
				"{\"name\":\"hr.read\",\"title\":\"HR\",\"roles\":[\"HR Reader\",\"HR Clerk\"],\"modules\":[\"hr\"]}", "X-Forwarded-Proto", "https", "X-User", "ann");
		assertEquals(201, created.getResponseCode());
		assertTrue(body(created).contains("\"name\":\"hr.read\""));
		assertTrue(body(call("GET", "oauth2/scopes/", "X-Forwarded-Proto", "https", "X-User", "ann")).contains("\"title\":\"HR\""));
		// The scope's roles are listed in name order, so HR Clerk comes before HR Reader.
		assertEquals("{\"items\":[{\"name\":\"HR Clerk\"},{\"name\":\"HR Reader\"}]}", body(call("GET", "oauth2/roles/", "X-Forwarded-Proto", "https", "X-User", "ann")));
		// Reads the stored scope directly from its provider to get its identifier.
		TenantIdentifier hr = ServiceLocator.acquire(BDBScopesProvider.class).byScopeName(null, CompoundPrincipal.compound(Principals.principals("ann")), "hr.read").id();
		assertTrue("one of the roles is enough", ScopeAuthorizationPolicies.authorizeScope(CompoundPrincipal.compound(Principals.principals("fay", "HR Reader")), hr));
		// Clerk is not HR Clerk, so it grants nothing.
		assertFalse(ScopeAuthorizationPolicies.authorizeScope(CompoundPrincipal.compound(Principals.principals("gus", "Clerk")), hr));
		// A duplicate name, truncated JSON and a missing name each give 400; the last names the
		// missing field in its body.
		assertEquals(400, send("POST", "oauth2/scopes/", "application/json", "{\"name\":\"hr.read\"}", "X-Forwarded-Proto", "https", "X-User", "ann").getResponseCode());
		assertEquals(400, send("POST", "oauth2/scopes/", "application/json", "{\"name\":", "X-Forwarded-Proto", "https", "X-User", "ann").getResponseCode());
		HttpURLConnection nameless = send("POST", "oauth2/scopes/", "application/json", "{\"title\":\"x\"}", "X-Forwarded-Proto", "https", "X-User", "ann");
		assertEquals(400, nameless.getResponseCode());
		assertTrue(body(nameless).contains("name"));
	}

	@Test
	public void clientsAreServedToTheRolesOfTheirScope() throws Exception {
		String client = "{\"name\":\"HR app\",\"redirectUri\":\"http://example.com/cb\",\"responseType\":\"code\",\"scopes\":[\"hr.read\"]}";
		// Without the Admin role, creating a client gives 401; with it, the answer is 201 and an
		// item holding the redirect URI and a generated secret.
		assertEquals(401, send("POST", "oauth2/clients/", "application/json", client, "X-Forwarded-Proto", "https", "X-User", "bob").getResponseCode());
		HttpURLConnection created = send("POST", "oauth2/clients/", "application/json", client, "X-Forwarded-Proto", "https", "X-User", "bob", "X-Roles", "Admin");
		assertEquals(201, created.getResponseCode());
		String item = body(created);
		assertTrue(item.contains("\"redirectUri\":\"http://example.com/cb\"") && item.contains("\"clientSecret\""));
		// Cuts the id out of the JSON item; a developer role reading that client must get the same
		// JSON.
		String id = item.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
		assertEquals(item, body(call("GET", "oauth2/clients/" + id, "X-Forwarded-Proto", "https", "X-User", "bob", "X-Roles", "OAuth2 Client Developer")));
		assertTrue(body(call("GET", "oauth2/clients/", "X-Forwarded-Proto", "https", "X-User", "bob", "X-Roles", "Admin")).contains("\"name\":\"HR app\""));
		assertEquals(400, send("POST", "oauth2/clients/", "application/json", "{\"name\":\"no uri\"}", "X-Forwarded-Proto", "https", "X-User", "bob", "X-Roles", "Admin")
				.getResponseCode());
		// The listing of client scopes is open to the Admin role.
		assertEquals(200, call("GET", "oauth2/client/scopes/", "X-Forwarded-Proto", "https", "X-User", "bob", "X-Roles", "Admin").getResponseCode());
	}

	@Test
	public void configurationsGoOutAndComeBackAsAZip() throws Exception {
		// The head of url-mapping.xml as start wrote it; the first pass adds an hr pool on apex
		// and the second removes it again.
		String broken = "<pool-config xmlns=\"http://xmlns.oracle.com/apex/pool-config\"><pool base-path=\"/broken\" name=\"broken\"/>";
		java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
		java.util.zip.ZipOutputStream out = null;
		for (String mappings : new String[] { broken + "<pool base-path=\"/hr\" name=\"apex\"/></pool-config>", broken + "</pool-config>" }) {
			// Each pass downloads the configuration as a zip, copies every entry unchanged except
			// url-mapping.xml, and replaces that entry with the pass's mappings.
			HttpURLConnection download = call("GET", "_/conf", "X-Forwarded-Proto", "https", "X-User", "ann", "X-Roles", "Configuration Manager");
			assertEquals("application/zip", download.getContentType());
			// reset empties the buffer so the second pass does not append to the first zip.
			zip.reset();
			out = new java.util.zip.ZipOutputStream(zip);
			java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(download.getInputStream());
			for (java.util.zip.ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				out.putNextEntry(new java.util.zip.ZipEntry(entry.getName()));
				// ZipInputStream ends each read at the end of the current entry, so only that
				// entry's text is copied.
				out.write((entry.getName().equals("url-mapping.xml") ? mappings : StreamCopy.string(in)).getBytes("UTF-8"));
			}
			out.close();
			// ISO-8859-1 maps each byte to one char and send encodes the chars back with the same
			// charset, so the zip bytes survive the trip.
			assertEquals(204, send("PUT", "_/conf", "application/zip", zip.toString("ISO-8859-1"), "X-Forwarded-Proto", "https", "X-User", "ann", "X-Roles", "Admin").getResponseCode());
			// hr answers only while the uploaded mapping routes it to the apex pool.
			assertEquals(mappings.contains("/hr") ? 200 : 404, call("GET", "hr/hello?name=Hr").getResponseCode());
		}
		zip.reset();
		out = new java.util.zip.ZipOutputStream(zip);
		// A zip holding only a conf file whose name starts with a dot is refused.
		out.putNextEntry(new java.util.zip.ZipEntry("conf/.hidden.xml"));
		out.write("<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"><properties/>".getBytes("UTF-8"));
		out.close();
		assertEquals(400, send("PUT", "_/conf", "application/zip", zip.toString("ISO-8859-1"), "X-Forwarded-Proto", "https", "X-User", "ann", "X-Roles", "Admin").getResponseCode());
	}

	@Test
	public void signOnKeepsTheUserInTheSessionForTheExchange() throws Exception {
		// Without a signed-on user the exchange redirects to sign-on for the oauth realm and
		// starts a session.
		HttpURLConnection first = call("GET", "oauth2/exchange", "X-Forwarded-Proto", "https");
		assertEquals(302, first.getResponseCode());
		assertTrue(first.getHeaderField("Location").endsWith("/security/sign-on/?logon-realm=oauth"));
		// Keeps only the name=value part of the session cookie.
		String cookie = first.getHeaderField("Set-Cookie").split(";")[0];
		// A bogus CSRF token redirects without signing on, so the exchange still redirects.
		assertEquals(302, signOn(cookie, "bogus", "carl", "secret").getResponseCode());
		assertEquals(302, call("GET", "oauth2/exchange", "X-Forwarded-Proto", "https", "Cookie", cookie).getResponseCode());
		// A wrong password also redirects, and the form then says the credentials are not correct.
		assertEquals(302, signOn(cookie, csrfToken(cookie), "carl", "wrong").getResponseCode());
		assertTrue(body(call("GET", "sign-on/?logon-realm=oauth", "X-Forwarded-Proto", "https", "Cookie", cookie)).contains("not correct"));
		HttpURLConnection signedOn = signOn(cookie, csrfToken(cookie), "carl", "secret");
		// Correct credentials send the session back to the exchange, which then answers with
		// bearer and refresh tokens expiring in 3600 seconds.
		assertTrue(signedOn.getHeaderField("Location").endsWith("/security/oauth2/exchange"));
		String tokens = body(call("GET", "oauth2/exchange", "X-Forwarded-Proto", "https", "Cookie", cookie));
		assertTrue(tokens.matches("\\{\"bearer_token\":\"\\w+\",\"expires_in\":3600,\"refresh_token\":\"\\w+\"\\}"));
	}

	@Test
	public void clientCredentialsGiveATokenForTheClientsScopes() throws Exception {
		// A client for the configurations scope; its id and secret as Basic credentials get a
		// token by client credentials grant.
		String[] reader = client("Conf reader", "code", "configurations");
		HttpURLConnection token = send("POST", "oauth2/token", "application/x-www-form-urlencoded", "grant_type=client_credentials", HTTPS, "https",
				"Authorization", basic(reader));
		// The regex keeps only the access_token value of the JSON answer.
		String accessToken = body(token).replaceAll(".*\"access_token\":\"(\\w+)\".*", "$1");
		assertEquals("application/zip", call("GET", "_/conf", HTTPS, "https", "Authorization", "Bearer " + accessToken).getContentType());
		// An unknown token and a Bearer header with no token both give 401, the first with an
		// invalid_token challenge.
		HttpURLConnection unknown = call("GET", "_/conf", HTTPS, "https", "Authorization", "Bearer nope");
		assertEquals(401, unknown.getResponseCode());
		assertTrue(unknown.getHeaderField("WWW-Authenticate").startsWith("Bearer error=\"invalid_token\""));
		assertEquals(401, call("GET", "_/conf", HTTPS, "https", "Authorization", "Bearer").getResponseCode());
		String[] developer = client("Developer", "code", "oauth2.clients");
		String otherToken = body(send("POST", "oauth2/token", "application/x-www-form-urlencoded", "grant_type=client_credentials", HTTPS, "https",
				"Authorization", basic(developer))).replaceAll(".*\"access_token\":\"(\\w+)\".*", "$1");
		// A token for a different scope is known but lacks the authority, so the answer is 403
		// instead of 401.
		assertEquals(403, call("GET", "_/conf", HTTPS, "https", "Authorization", "Bearer " + otherToken).getResponseCode());
		HttpURLConnection refused = send("POST", "oauth2/token", "application/x-www-form-urlencoded", "grant_type=client_credentials", HTTPS, "https",
				"Authorization", basic(new String[] { reader[0], "wrong" }));
		// A wrong secret gives 401 with the invalid_client error.
		assertEquals(401, refused.getResponseCode());
		assertEquals("{\"error\":\"invalid_client\"}", body(refused));
	}

	@Test
	public void approvedCodeGivesTokensThatRefresh() throws Exception {
		String[] app = client("Code app", "code", "configurations");
		String cookie = call("GET", "oauth2/exchange", HTTPS, "https").getHeaderField("Set-Cookie").split(";")[0];
		// Signs on the file user; the response code is read only so the request gets sent.
		signOn(cookie, csrfToken(cookie), "carl", "secret").getResponseCode();
		String page = body(call("GET", "oauth2/auth?response_type=code&client_id=" + app[0] + "&state=s1", HTTPS, "https", "Cookie", cookie));
		// Denying redirects to the client's callback with access_denied and the state.
		assertTrue(answer(cookie, page, "deny").getHeaderField("Location").endsWith("/cb?error=access_denied&state=s1"));
		// Answering the same pending request a second time is refused as invalid_request.
		HttpURLConnection again = answer(cookie, page, "approve");
		assertEquals(400, again.getResponseCode());
		assertEquals("{\"error\":\"invalid_request\"}", body(again));
		// A new request with state s2 is approved, and the code is cut from the redirect location.
		String code = approve(cookie, app[0], "s2", "approve").replaceAll(".*code=(\\w+)&state=s2", "$1");
		String tokens = body(send("POST", "oauth2/token", "application/x-www-form-urlencoded", "grant_type=authorization_code&code=" + code, HTTPS, "https",
				"Authorization", basic(app)));
		// The same code a second time gives 400.
		assertEquals(400, send("POST", "oauth2/token", "application/x-www-form-urlencoded", "grant_type=authorization_code&code=" + code, HTTPS, "https",
				"Authorization", basic(app)).getResponseCode());
		String accessToken = tokens.replaceAll(".*\"access_token\":\"(\\w+)\".*", "$1");
		String refreshed = body(send("POST", "oauth2/token", "application/x-www-form-urlencoded", "grant_type=refresh_token&refresh_token="
				+ tokens.replaceAll(".*\"refresh_token\":\"(\\w+)\".*", "$1"), HTTPS, "https", "Authorization", basic(app)));
		// After the refresh, the old access token is refused while the new one reads the
		// configuration.
		assertEquals(401, call("GET", "_/conf", HTTPS, "https", "Authorization", "Bearer " + accessToken).getResponseCode());
		assertEquals(200, call("GET", "_/conf", HTTPS, "https", "Authorization", "Bearer " + refreshed.replaceAll(".*\"access_token\":\"(\\w+)\".*", "$1"))
				.getResponseCode());
	}

	@Test
	public void foAndXmlBecomeAPdf() throws Exception {
		// A stylesheet that makes a one-page FO document holding the text of element a.
		String template = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">"
				+ "<xsl:template match=\"/\"><fo:root><fo:layout-master-set><fo:simple-page-master master-name=\"p\"><fo:region-body/></fo:simple-page-master>"
				+ "</fo:layout-master-set><fo:page-sequence master-reference=\"p\"><fo:flow flow-name=\"xsl-region-body\"><fo:block><xsl:value-of select=\"/a\"/>"
				+ "</fo:block></fo:flow></fo:page-sequence></fo:root></xsl:template></xsl:stylesheet>";
		HttpURLConnection pdf = send("POST", "_/fop2pdf", "application/x-www-form-urlencoded", "xml=" + java.net.URLEncoder.encode("<a>Hi</a>", "UTF-8")
				+ "&template=" + java.net.URLEncoder.encode(template, "UTF-8"));
		assertEquals("application/pdf", pdf.getContentType());
		assertTrue(body(pdf).startsWith("%PDF"));
		// A request with no template gives 400.
		assertEquals(400, send("POST", "_/fop2pdf", "application/x-www-form-urlencoded", "xml=x").getResponseCode());
	}

	/**
	 * Asks for the client's approval and answers the approval form; the redirect to the client.
	 */
	private static String approve(String cookie, String clientId, String state, String decision) throws IOException {
		// Needs a session already signed on in cookie; the Location header of the answer is the
		// redirect back to the client.
		String page = body(call("GET", "oauth2/auth?response_type=code&client_id=" + clientId + "&state=" + state, HTTPS, "https", "Cookie", cookie));
		return answer(cookie, page, decision).getHeaderField("Location");
	}

	/**
	 * Posts the decision of an approval page.
	 */
	private static HttpURLConnection answer(String cookie, String page, String decision) throws IOException {
		// Cuts the hidden pending and csrf_token values from the page; the pipe in pending is
		// percent-encoded for the form body.
		String pending = page.replaceAll(".*name=\"pending\" value=\"([^\"]+)\".*", "$1");
		String csrf = page.replaceAll(".*name=\"csrf_token\" value=\"([^\"]+)\".*", "$1");
		return send("POST", "oauth2/approval", "application/x-www-form-urlencoded", "pending=" + pending.replace("|", "%7C") + "&csrf_token=" + csrf
				+ "&decision=" + decision, HTTPS, "https", "Cookie", cookie);
	}

	/**
	 * Creates a client as an external user with the Admin role and returns its clientId and
	 * clientSecret, both cut from the JSON item.
	 */
	private static String[] client(String name, String responseType, String scope) throws IOException {
		String item = body(send("POST", "oauth2/clients/", "application/json", "{\"name\":\"" + name + "\",\"redirectUri\":\"http://example.com/cb\","
				+ "\"responseType\":\"" + responseType + "\",\"scopes\":[\"" + scope + "\"]}", HTTPS, "https", "X-User", "ann", "X-Roles", "Admin"));
		return new String[] { item.replaceAll(".*\"clientId\":\"(\\w+)\".*", "$1"), item.replaceAll(".*\"clientSecret\":\"(\\w+)\".*", "$1") };
	}

	private static String basic(String[] client) throws IOException {
		// Basic credentials are Base64 of id:secret, in UTF-8.
		return "Basic " + java.util.Base64.getEncoder().encodeToString((client[0] + ":" + client[1]).getBytes("UTF-8"));
	}

	/**
	 * The header defaults.xml names as marking https; tests pass it with the value https.
	 */
	private static final String HTTPS = "X-Forwarded-Proto";

	@Test
	public void databaseGrantsScopesToAccountsAndGroups() throws Exception {
		// Security group -2 and id 3, the values of the grant rows the init script inserted.
		TenantIdentifier statistics = BDBIdentifiers.key(-2, 3);
		// Granted by the account row, whose user name is upper case while the principal's is lower
		// case.
		assertTrue(ScopeAuthorizationPolicies.authorizeScope(CompoundPrincipal.compound(Principals.principals("dan")), statistics));
		// the group grant of a built-in scope is asked before the store's role
		assertTrue(ScopeAuthorizationPolicies.authorizeScope(CompoundPrincipal.compound(Principals.principals("eve", "Auditors")), statistics));
		// Holding a role name alone does not grant this scope.
		assertFalse(ScopeAuthorizationPolicies.authorizeScope(CompoundPrincipal.compound(Principals.principals("eve", "Statistics Viewer")), statistics));
	}

	@Test
	public void modulesAreCreatedFromTheirXmlAndListed() throws Exception {
		// One template whose id parameter comes from the URI as an Integer.
		String module = "<module xmlns=\"http://xmlns.oracle.com/apex/resource-template\" name=\"hr\" uri-prefix=\"hr/\" published=\"true\">"
				+ "<template pattern=\"emp/{id}\"><handler><parameter name=\"id\" source=\"uri\" access=\"IN\" type=\"Integer\"/>"
				+ "<content>select * from emp where id = :id</content></handler></template></module>";
		HttpURLConnection created = send("POST", "rt/modules/", "application/xml", module, HTTPS, "https");
		assertEquals(201, created.getResponseCode());
		assertTrue(body(created).contains("\"name\":\"hr\",\"uriPrefix\":\"hr/\",\"published\":true"));
		assertTrue(body(call("GET", "rt/modules/", HTTPS, "https")).contains("\"title\":\"hr\""));
		// Posting the same module again, malformed XML, or a template without a pattern each gives
		// 400.
		assertEquals(400, send("POST", "rt/modules/", "application/xml", module, HTTPS, "https").getResponseCode());
		assertEquals(400, send("POST", "rt/modules/", "application/xml", "<module", HTTPS, "https").getResponseCode());
		assertEquals(400, send("POST", "rt/modules/", "application/xml", module.replace(" pattern=\"emp/{id}\"", ""), HTTPS, "https").getResponseCode());
	}

	@Test
	public void queryTemplatesAnswerWithTheirRows() throws Exception {
		// page-size 2 splits the three emp rows over two pages, and origins-allowed lists the
		// origins that get a CORS answer.
		String module = "<module xmlns=\"http://xmlns.oracle.com/apex/resource-template\" name=\"people\" uri-prefix=\"people/\" published=\"true\" origins-allowed=\"http://a.example, http://b.example\""
				+ " page-size=\"2\"><template pattern=\"emp/\"><etag>select count(*) from emp</etag><handler><content>select id, name from emp order by id</content>"
				+ "</handler></template><template pattern=\"emp/{id}\"><etag/><handler><content>select name from emp where id = :id</content></handler></template></module>";
		assertEquals(201, send("POST", "rt/modules/", "application/xml", module, HTTPS, "https").getResponseCode());
		HttpURLConnection page = call("GET", "people/emp/");
		// Paging links are absolute, with zero-based pages: page 0 links next to ?page=1, and page
		// 1 links prev to ?page=0 with no next.
		String base = "http://localhost:" + port() + "/security/people/emp/?page=";
		assertEquals("{\"items\":[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bo\"}],\"next\":\"" + base + "1\"}", body(page));
		assertEquals("{\"items\":[{\"id\":3,\"name\":\"Cy\"}],\"prev\":\"" + base + "0\"}", body(call("GET", "people/emp/?page=1")));
		// The etag query's single value, the count 3, becomes the quoted ETag.
		assertEquals("\"3\"", page.getHeaderField("ETag"));
		HttpURLConnection item = call("GET", "people/emp/3");
		// An empty etag element still yields an ETag that If-None-Match matches.
		assertEquals("{\"items\":[{\"name\":\"Cy\"}]}", body(item));
		assertEquals(304, call("GET", "people/emp/3", "If-None-Match", item.getHeaderField("ETag")).getResponseCode());
		assertEquals("http://b.example", call("GET", "people/emp/3", "Origin", "http://b.example").getHeaderField("Access-Control-Allow-Origin"));
		// An origin that is not listed gets no allow-origin header.
		assertEquals(null, call("GET", "people/emp/3", "Origin", "http://c.example").getHeaderField("Access-Control-Allow-Origin"));
		// There is no DELETE handler, so the answer is 405; a path the module lacks gives 404.
		assertEquals(405, call("DELETE", "people/emp/3").getResponseCode());
		assertEquals(404, call("GET", "people/nothing").getResponseCode());
	}

	@Test
	public void connectionsGoBackToThePoolAfterEachRequest() throws Exception {
		String module = "<module xmlns=\"http://xmlns.oracle.com/apex/resource-template\" name=\"staff\" uri-prefix=\"staff/\" published=\"true\">"
				+ "<template pattern=\"all/\"><handler><content>select name from emp</content></handler></template></module>";
		assertEquals(201, send("POST", "rt/modules/", "application/xml", module, HTTPS, "https").getResponseCode());
		// Every round must succeed, which holds only while each request gives its connection back.
		for (int i = 0; i < 12; i++) {
			assertEquals(200, call("GET", "staff/all/").getResponseCode());
			assertEquals(200, call("GET", "oauth2/clients/", HTTPS, "https", "X-User", "dan").getResponseCode());
		}
	}

	@Test
	public void blockTemplatesAnswerWithTheirOutParametersOrPage() throws Exception {
		// POST runs a block whose OUT parameter becomes the JSON answer, with :title taken from
		// the form body. GET runs a block whose htp output is the page.
		String module = "<module xmlns=\"http://xmlns.oracle.com/apex/resource-template\" name=\"greet\" uri-prefix=\"greet/\" published=\"true\">"
				+ "<template pattern=\"{name}\"><handler method=\"POST\" type=\"plsql/block\"><parameter name=\"greeting\" source=\"uri\" access=\"OUT\"/>"
				+ "<content>begin :greeting := 'Hello ' || :name || :title; end;</content></handler>"
				+ "<handler type=\"plsql/block\"><content>begin htp.p('Hi ' || :name); end;</content></handler></template></module>";
		assertEquals(201, send("POST", "rt/modules/", "application/xml", module, HTTPS, "https").getResponseCode());
		assertEquals("{\"greeting\":\"Hello Ann!\"}", body(send("POST", "greet/Ann", "application/x-www-form-urlencoded", "title=!")));
		HttpURLConnection hi = call("GET", "greet/Bo");
		assertEquals("Hi Bo\n", body(hi));
		// Block handlers set no ETag.
		assertEquals(null, hi.getHeaderField("ETag"));
	}

	@Test
	public void modulesGoOutAndComeBackAsAZip() throws Exception {
		String module = "<module xmlns=\"http://xmlns.oracle.com/apex/resource-template\" name=\"orders\" uri-prefix=\"orders/\" published=\"true\">"
				+ "<template pattern=\"all/\"><handler><content>select 1 one from dual</content></handler></template></module>";
		assertEquals(201, send("POST", "rt/modules/", "application/xml", module, HTTPS, "https").getResponseCode());
		// Modules export as a zip with one .ormx entry per module, named after it.
		HttpURLConnection export = call("GET", "rt/modules/exports.zip", HTTPS, "https");
		assertEquals("application/zip", export.getContentType());
		java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(export.getInputStream());
		String exported = null;
		for (java.util.zip.ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
			if (entry.getName().equals("orders.ormx")) {
				exported = StreamCopy.string(in);
			}
		}
		assertTrue(exported.contains("pattern=\"all/\""));
		java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
		java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip);
		out.putNextEntry(new java.util.zip.ZipEntry("invoices.ormx"));
		// Renaming orders to invoices throughout gives a new module at prefix invoices/ when the
		// zip is put back.
		out.write(exported.replace("orders", "invoices").getBytes("UTF-8"));
		out.close();
		assertEquals(204, send("PUT", "rt/modules/exports.zip", "application/zip", zip.toString("ISO-8859-1"), HTTPS, "https").getResponseCode());
		// The imported module answers at its new prefix.
		assertEquals("{\"items\":[{\"one\":1}]}", body(call("GET", "invoices/all/")));
	}

	@Test
	public void containerUserSignsOn() throws Exception {
		String cookie = call("GET", "oauth2/exchange", HTTPS, "https").getHeaderField("Set-Cookie").split(";")[0];
		// This user exists only in the container realm that start sets up, not in the credentials
		// file.
		HttpURLConnection signedOn = signOn(cookie, csrfToken(cookie), "tom", "cat");
		assertEquals(302, signedOn.getResponseCode());
		// the container gives the session a new id when its user logs in
		cookie = signedOn.getHeaderField("Set-Cookie").split(";")[0];
		assertTrue(body(call("GET", "oauth2/exchange", HTTPS, "https", "Cookie", cookie)).contains("\"bearer_token\""));
	}

	private static String csrfToken(String cookie) throws IOException {
		String form = body(call("GET", "sign-on/?logon-realm=oauth", "X-Forwarded-Proto", "https", "Cookie", cookie));
		// (?s) lets .* span lines, so the token is found anywhere in the form.
		return form.replaceAll("(?s).*name=\"csrf_token\" value=\"([^\"]+)\".*", "$1");
	}

	private static HttpURLConnection signOn(String cookie, String csrfToken, String user, String password) throws IOException {
		// Values are not URL-encoded, so user names and passwords here must avoid characters
		// reserved in forms.
		return send("POST", "sign-on/", "application/x-www-form-urlencoded", "logon-realm=oauth&csrf_token=" + csrfToken + "&username=" + user + "&password="
				+ password, "X-Forwarded-Proto", "https", "Cookie", cookie);
	}

	/**
	 * Sets the content type and writes the body as one ISO-8859-1 byte per char; the response is
	 * fetched only when the caller reads it.
	 */
	private static HttpURLConnection send(String method, String path, String contentType, String content, String... headers) throws IOException {
		HttpURLConnection c = call(method, path, headers);
		c.setRequestProperty("Content-Type", contentType);
		c.getOutputStream().write(content.getBytes("ISO-8859-1"));
		return c;
	}

	private static void start(File configDir) throws Exception {
		// A new Tomcat for every start, since stop destroys the previous one.
		tomcat = new Tomcat();
		tomcat.setBaseDir(new File(configDir, "tomcat").getPath());
		// Port 0 lets the system pick a free port; port() reads it back from the connector.
		tomcat.setPort(0);
		Context context = tomcat.addContext("/security", configDir.getPath());
		// The services loader as parent lets the application find the services list and the nested
		// classes.
		context.setParentClassLoader(services);
		// The realm holds one in-memory user with the OAuth2 Client Developer role, built in
		// startInternal instead of read from a file.
		context.setRealm(new UserDatabaseRealm() {
			@Override
			protected void startInternal() throws LifecycleException {
				MemoryUserDatabase users = new MemoryUserDatabase();
				users.createUser("tom", "cat", "Tom").addRole(users.createRole("OAuth2 Client Developer", null));
				database = users;
				setState(LifecycleState.STARTING);
			}
		});
		((StandardContext) context).addValve(new NonLoginAuthenticator());
		context.addParameter("config.dir", configDir.getPath());
		context.addApplicationListener(SCListener.class.getName());
		Tomcat.addServlet(context, "rt", new HttpEndpointBase());
		// Every path under /security goes to the one servlet.
		context.addServletMapping("/*", "rt");
		tomcat.start();
	}

	private static int port() {
		return tomcat.getConnector().getLocalPort();
	}

	private static HttpURLConnection call(String method, String path, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port() + "/security/" + path).openConnection();
		// Redirects are returned, not followed, so tests can read 302 and Location.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		// Output is enabled only for POST and PUT, the methods send writes a body for.
		c.setDoOutput("POST".equals(method) || "PUT".equals(method));
		// Headers come as name and value pairs.
		for (int i = 0; i < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		return c;
	}

	private static String body(HttpURLConnection c) throws IOException {
		// getInputStream throws for error codes, so bodies of 400 and above come from the error
		// stream.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return StreamCopy.string(in);
	}

	/**
	 * Writes name and value pairs as an XML properties file, creating parent folders first.
	 */
	private static void properties(File file, String... namesAndValues) throws IOException {
		file.getParentFile().mkdirs();
		Properties properties = new Properties();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			properties.setProperty(namesAndValues[i], namesAndValues[i + 1]);
		}
		OutputStream out = new FileOutputStream(file);
		try {
			properties.storeToXML(out, null);
		} finally {
			out.close();
		}
	}

	/**
	 * Writes the text as UTF-8, creating parent folders first.
	 */
	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
