/*
 * Checks the file-backed configurations: defaults.xml holds shared values, and each
 * conf/<name>.xml adds or overrides values for one named configuration. ConfigurationFolder and
 * ConfigurationsProvider are singletons, so every test sets them up from files written beforehand
 * and tears them down afterwards. The tests cover lookup with fallback, password decoding, and
 * update, which rewrites files and notifies listeners.
 */
package oracle.dbtools.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.dbtools.common.config.file.ConfigurationFiles;
import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.util.Passwords;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;

	@Before
	public void setUp() throws IOException {
		// The leading slash in "/app" is dropped, and the folder ends up at the canonical root
		// plus "app".
		ConfigurationFolder.INSTANCE.setup("/app", tmp.getRoot().getPath());
		home = ConfigurationFolder.INSTANCE.getFolder();
		assertEquals(new File(tmp.getRoot().getCanonicalFile(), "app"), home);
		save(new File(home, "defaults.xml"), "db.hostname", "dbhost", "db.port", "1521", "db.password", "@" + Passwords.goingOut("tiger"));
		save(new File(home, "conf/apex.xml"), "db.username", "scott", "db.port", "1522", "db.password", "plain");
		// The provider is set up only after the files exist, so it reads them as its starting
		// state.
		ConfigurationsProvider.INSTANCE.setup();
	}

	@After
	public void tearDown() {
		// Teardown runs in the reverse order of setup, leaving the singletons empty for the next
		// test.
		ConfigurationsProvider.INSTANCE.teardown();
		ConfigurationFolder.INSTANCE.teardown();
	}

	@Test
	public void namedConfigurationFallsBackToDefaults() {
		assertTrue(ConfigurationFiles.isConfigured(home));
		Configuration apex = ConfigurationsProvider.INSTANCE.get("apex");
		assertEquals("dbhost", apex.get("db.hostname"));
		// apex's own port of 1522 wins over the default 1521, while hostname, which apex lacks,
		// comes from defaults.
		assertEquals("own value wins", "1522", apex.get("db.port"));
		assertEquals("x", apex.get("db.sid", "x"));
		assertEquals("1521", GlobalConfiguration.globalConfiguration().get("db.port"));
		// A name with no file under conf gives null rather than an empty configuration.
		assertNull(ConfigurationsProvider.INSTANCE.get("other"));
	}

	@Test
	public void passwordsAreDecoded() {
		assertEquals("tiger", GlobalConfiguration.globalConfiguration().getPassword("db.password"));
		// An "@" value is decoded, and a value without the prefix comes back unchanged.
		assertEquals("plain", ConfigurationsProvider.INSTANCE.get("apex").getPassword("db.password"));
		assertEquals("p@ss wörd", Passwords.comingIn(Passwords.goingOut("p@ss wörd".toCharArray())));
	}

	@Test
	public void updateWritesOwnValuesAndTellsListeners() {
		final List<String> heard = new ArrayList<String>();
		// The listener is called once at registration with the current values, and again after
		// each change.
		ConfigurationsProvider.INSTANCE.addListener("apex", new ConfigurationEventListener() {
			@Override
			public void configurationChanged(String name, Configuration configuration) {
				heard.add("changed " + name + " " + configuration.get("db.hostname"));
			}

			@Override
			public void configurationRemoved(String name) {
				heard.add("removed " + name);
			}
		});
		Configurations existing = ConfigurationsProvider.INSTANCE;
		// builder(existing) starts from every current configuration, so apex survives and inherits
		// the new host.
		ConfigurationsProvider.INSTANCE.update(ConfigurationsBuilder.builder(existing).configuration("defaults", "db.hostname", "newhost"));
		assertEquals("a listener hears the current values first", "[changed apex dbhost, changed apex newhost]", heard.toString());
		Properties apex = read(new File(home, "conf/apex.xml"));
		assertEquals("scott", apex.getProperty("db.username"));
		assertFalse("inherited values are not written", apex.containsKey("db.hostname"));

		// An empty builder holds only defaults, so apex is removed: its file is deleted and the
		// listener hears configurationRemoved.
		ConfigurationsProvider.INSTANCE.update(ConfigurationsBuilder.builder().configuration("defaults", "db.hostname", "newhost"));
		assertFalse("a configuration left out is removed", new File(home, "conf/apex.xml").exists());
		assertEquals("[changed apex dbhost, changed apex newhost, removed apex]", heard.toString());
	}

	@Test(expected = IllegalArgumentException.class)
	public void updateRefusesABadName() {
		// A name containing path parts such as "../" is refused before anything is written.
		ConfigurationsProvider.INSTANCE.update(ConfigurationsBuilder.builder().configuration("../x", "a", "b"));
	}

	private static Properties read(File file) {
		try {
			Properties properties = new Properties();
			properties.loadFromXML(new java.io.FileInputStream(file));
			return properties;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void save(File file, String... pairs) throws IOException {
		Properties properties = new Properties();
		// Arguments alternate key and value, so the count must be even; an odd count would run
		// past the end of the array.
		for (int i = 0; i < pairs.length; i += 2) {
			properties.setProperty(pairs[i], pairs[i + 1]);
		}
		// Creates the conf subfolder when it does not exist yet.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			properties.storeToXML(out, null);
		} finally {
			out.close();
		}
	}
}
