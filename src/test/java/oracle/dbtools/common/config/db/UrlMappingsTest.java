/*
 * Checks URL-to-pool mapping from both sides. The map-url command appends entries to
 * url-mapping.xml, and DatabasePoolConfig resolves request URLs against stored mappings.
 * Resolution yields a PoolMap that splits a URL into context path and path info around the matched
 * base. A request that matches nothing falls back to the apex configuration, but only once one
 * exists. The singletons are torn down after each test.
 */
package oracle.dbtools.common.config.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import oracle.dbtools.common.config.ConfigurationsBuilder;
import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.test.TestWar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UrlMappingsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		ConfigurationsProvider.INSTANCE.teardown();
		ConfigurationFolder.INSTANCE.teardown();
	}

	@Test
	public void mapUrlAppendsAMapping() throws Exception {
		TestWar war = new TestWar(tmp.getRoot(), TestWar.productWebXml());
		File config = tmp.newFolder("config");
		war.run(null, "configdir", config.getPath());
		// With --type base-path the entry has a base-path attribute; without --type it has
		// uri-pattern, and -w adds workspace-id.
		war.run(null, "map-url", "--type", "base-path", "/hr", "apex");
		war.run(null, "map-url", "-w", "SCOTT", "^/sales/.*", "sales");
		String xml = StreamCopy.string(new FileInputStream(new File(config, "security/url-mapping.xml")));
		// The updated timestamp varies, so it is matched loosely; the order of the two pool
		// elements shows the second command appended after the first.
		assertTrue(xml, xml.matches("(?s).*<pool base-path=\"/hr\" name=\"apex\" updated=\"[^\"]+\"/>\\s*"
				+ "<pool uri-pattern=\"\\^/sales/\\.\\*\" name=\"sales\" workspace-id=\"SCOTT\" updated=\"[^\"]+\"/>.*"));
	}

	@Test
	public void requestsFindTheirPool() throws IOException {
		// The folder is named after the context path /security used in the requests below.
		ConfigurationFolder.INSTANCE.setup("security", tmp.getRoot().getPath());
		ConfigurationsProvider.INSTANCE.setup();
		UrlMappings.store(UrlMappings.builder()
				.add("hr", "hrpool", "HR", null, PoolMapType.BASE_PATH, -1)
				.add("hr/admin", "adminpool", null, null, PoolMapType.BASE_PATH, -1)
				.add("example.com/sales", "salespool", null, null, PoolMapType.BASE_URL, -1)
				.add("^http://[^/]+/security/reports/.*", "reportpool", null, null, PoolMapType.REGEX, -1).build());
		DatabasePoolConfig pools = DatabasePoolConfig.getInstance();

		// The base "hr" is relative to the context path, so /security/hr becomes the context path
		// and /emp the path info.
		PoolMap hr = pools.getPoolInfo("/security", "http://localhost/security/hr/emp");
		assertEquals("hrpool", hr.poolIdentifier("/security", null));
		assertEquals("HR", hr.workspaceIdentifier());
		assertEquals("/security/hr", hr.contextPath("/security", "http://localhost/security/hr/emp"));
		assertEquals("/emp", hr.pathInfo("/security", "http://localhost/security/hr/emp"));
		// /security/hr/admin/x matches both bases, and the longer one, hr/admin, is chosen.
		assertEquals("the longer base first", "adminpool", pools.getPoolInfo("/security", "http://localhost/security/hr/admin/x").poolIdentifier("/security", null));

		// BASE_URL matches host plus path, and its context path is /sales alone, without
		// /security.
		PoolMap sales = pools.getPoolInfo("/security", "http://example.com/sales/orders");
		assertEquals("salespool", sales.poolIdentifier("/security", null));
		assertEquals("/sales", sales.contextPath("/security", "http://example.com/sales/orders"));
		assertEquals("reportpool", pools.getPoolInfo("/security", "http://localhost/security/reports/1").poolIdentifier("/security", null));

		// A URL equal to a base but lacking its trailing slash is refused with the slash-ended URL
		// to redirect to.
		try {
			pools.getPoolInfo("/security", "http://localhost/security/hr");
			fail();
		} catch (InvalidBaseException e) {
			assertEquals("http://localhost/security/hr/", e.correctBase());
		}
		try {
			pools.getPoolInfo("/security", "http://example.com/sales");
			fail();
		} catch (InvalidBaseException e) {
			assertEquals("http://example.com/sales/", e.correctBase());
		}

		// Nothing maps /other and no apex configuration exists yet, so the result is null.
		assertNull("no mapping and no apex configuration", pools.getPoolInfo("/security", "http://localhost/security/other"));
		// Adding apex on top of the current configurations makes it the fallback pool for unmapped
		// requests.
		ConfigurationsProvider.INSTANCE.update(ConfigurationsBuilder.builder(ConfigurationsProvider.INSTANCE).configuration("apex", "db.username", "scott"));
		PoolMap fallback = pools.getPoolInfo("/security", "http://localhost/security/other");
		assertEquals("apex", fallback.poolIdentifier("/security", null));
		assertEquals("/other", fallback.pathInfo("/security", "http://localhost/security/other"));
	}
}
