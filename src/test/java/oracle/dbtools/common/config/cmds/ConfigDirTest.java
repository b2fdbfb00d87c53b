/*
 * Checks how ConfigDir reads and writes the config.dir context parameter in a WAR's
 * WEB-INF/web.xml. modify rewrites the archive and keeps every other entry and element, and it
 * refuses a web.xml that has no such parameter.
 */
package oracle.dbtools.common.config.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import oracle.dbtools.common.util.StreamCopy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigDirTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void roundTripKeepsTheOtherEntries() throws IOException {
		File war = war("<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\"><context-param><param-name>config.dir</param-name><param-value/></context-param><display-name>kept</display-name></web-app>");
		// An empty param-value reads as null, which means "not set".
		assertNull(ConfigDir.configDir(war));
		new ConfigDir().modify(war, "/srv/conf");
		assertEquals("/srv/conf", ConfigDir.configDir(war));
		ZipFile zip = new ZipFile(war);
		try {
			assertEquals("other", StreamCopy.string(zip.getInputStream(zip.getEntry("other.txt"))));
			assertTrue(StreamCopy.string(zip.getInputStream(zip.getEntry("WEB-INF/web.xml"))).contains("<display-name>kept</display-name>"));
		} finally {
			zip.close();
		}
	}

	@Test
	public void warWithoutTheParameterIsLeftAlone() throws IOException {
		File war = war("<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\"><display-name>none</display-name></web-app>");
		// The unchanged length after the failure shows the archive was not rewritten.
		long length = war.length();
		try {
			new ConfigDir().modify(war, "/srv/conf");
			fail();
		} catch (IOException e) {
			// The error message names the element it expected to find.
			assertTrue(e.getMessage(), e.getMessage().contains("<param-name>config.dir</param-name>"));
		}
		assertEquals(length, war.length());
	}

	private File war(String webXml) throws IOException {
		// Builds a two-entry WAR, web.xml plus other.txt, so the test can tell whether unrelated
		// entries survive.
		File war = tmp.newFile("app.war");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(war));
		try {
			out.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
			out.write(webXml.getBytes("UTF-8"));
			out.putNextEntry(new ZipEntry("other.txt"));
			out.write("other".getBytes("UTF-8"));
		} finally {
			out.close();
		}
		return war;
	}
}
