/*
 * Tests the file-backed credentials store and servlet-style URL pattern matching. The first test
 * adds and replaces users through put, checks the stored line format, then loads the same file as
 * a realm to check passwords and roles.
 */
package oracle.dbtools.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import oracle.dbtools.common.util.StreamCopy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCredentialsStoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aUserIsReplacedInPlace() throws IOException {
		File credentials = tmp.newFile("credentials");
		FileOutputStream out = new FileOutputStream(credentials);
		out.write("# users\n".getBytes("UTF-8"));
		out.close();
		// put returns false for a new name and true when it replaces an existing entry, as the
		// third call shows.
		assertFalse(FileCredentialsStore.put(credentials, "ann", "one".toCharArray(), "Admin"));
		assertFalse(FileCredentialsStore.put(credentials, "bob", "two".toCharArray()));
		assertTrue(FileCredentialsStore.put(credentials, "ann", "three".toCharArray(), "Clerk", "Other"));

		String[] lines = StreamCopy.string(new FileInputStream(credentials)).split("\n");
		// Three lines means the comment line is kept and ann is rewritten on line two, before bob,
		// rather than appended.
		assertEquals(3, lines.length);
		assertEquals("# users", lines[0]);
		assertTrue(lines[1], lines[1].matches("ann;\\{SSHA-512\\}[A-Za-z0-9+/]{96};Clerk,Other"));
		// A user stored without roles has no trailing separator.
		assertTrue(lines[2], lines[2].matches("bob;\\{SSHA-512\\}[A-Za-z0-9+/]{96}"));

		Realm realm = FileCredentialsStore.realm("Test", credentials);
		User ann = realm.user("ann");
		assertTrue(ann.validate("three".toCharArray()));
		// After replacement, only the new password and roles apply.
		assertFalse(ann.validate("one".toCharArray()));
		assertTrue(ann.isInRole("Other"));
		assertFalse(ann.isInRole("Admin"));
		assertFalse(realm.user("bob").isInRole("Admin"));
		assertNull(realm.user("carl"));
	}

	@Test
	public void urlPatternsMatchAsServletMappingsDo() {
		assertTrue(URLPatterns.matches("/secure/*", "/secure"));
		assertTrue(URLPatterns.matches("/secure/*", "/secure/a/b"));
		// A prefix pattern matches only at a path boundary.
		assertFalse(URLPatterns.matches("/secure/*", "/secured"));
		assertTrue(URLPatterns.matches("*.pdf", "/a/b.pdf"));
		assertFalse(URLPatterns.matches("*.pdf", "/a/b.pdfx"));
		assertTrue(URLPatterns.matches("/", "/anything"));
		assertTrue(URLPatterns.matches("/exact", "/exact"));
		assertFalse(URLPatterns.matches("/exact", "/exact/more"));
	}
}
