/*
 * Drives the WAR's command-line entry point from outside, the way a user would. Each test builds a
 * fresh WAR in its own temporary folder through TestWar, runs commands with scripted console
 * answers, and then checks the printed text or the XML property files that were written. Most
 * tests first call configured(), which records a configuration folder inside the WAR; the files
 * then appear in that folder's "security" subfolder. Passwords are compared against "@" plus
 * Passwords.goingOut, which is the form the commands store.
 */
package oracle.dbtools.common.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import oracle.dbtools.common.config.cmds.ConfigDir;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.test.TestWar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each command as a person does: java -jar on a WAR made of the compiled classes, through a
 * pseudo-terminal (script) where the command reads the console.
 */
public class CommandsTest {

	/**
	 * A new root for every test, so each WAR and each configuration folder starts empty.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TestWar war;

	@Before
	public void makeWar() throws Exception {
		// The WAR is written into the temporary root, so files a command writes beside it, such as
		// i.war from static, are expected in that same root.
		war = new TestWar(tmp.getRoot(), TestWar.productWebXml());
	}

	@Test
	public void help() throws Exception {
		// The first argument to run is the console input; null is given to commands that ask no
		// questions.
		String usage = war.run(null, "help");
		assertTrue(usage, usage.contains("java -jar security.war <COMMAND> [OPTIONS] [ARGUMENTS]"));
		// Each listed command is expected after fifteen spaces and before one space, which is the
		// column layout of the usage list.
		for (String command : new String[] { "configdir", "help", "set-properties", "setup", "standalone", "static", "user" }) {
			assertTrue(command, usage.contains("               " + command + " "));
		}
		assertFalse(usage.contains("default-cmd"));
		// Both --help and an unknown command print exactly the same usage text as help.
		assertEquals(usage, war.run(null, "--help"));
		assertEquals(usage, war.run(null, "no-such-command"));

		// Given command names, help prints one usage line per name in argument order, so
		// configdir's line comes first.
		String two = war.run(null, "help", "configdir", "setup");
		assertTrue(two, two.startsWith("java -jar security.war configdir <configdir>\n"));
		assertTrue(two, two.contains("java -jar security.war setup [--database]\n"));
		assertTrue(two, two.contains("<configdir>*"));
	}

	@Test
	public void configdir() throws Exception {
		// Setting the folder writes it into the WAR file itself, which is why ConfigDir.configDir
		// can read it back from war.file().
		assertTrue(war.run(null, "configdir").contains("The configuration folder is not set"));
		String folder = tmp.newFolder("cfg").getAbsolutePath();
		assertTrue(war.run(null, "configdir", folder).contains("Setting the configuration folder to: " + folder));
		assertEquals(folder, ConfigDir.configDir(war.file()));
		assertTrue(war.run(null, "configdir").contains("The configuration folder is: " + folder));
	}

	@Test
	public void setup() throws Exception {
		File home = configured();
		// The answers are read one line per question; the empty second line accepts the default
		// port, which gives the 1521 checked below.
		war.run("dbhost\n\n2\norcl\nscott\ntiger\ntiger\n2\n", "setup", "--database", "Sales");
		Properties defaults = load(new File(home, "defaults.xml"));
		assertEquals("dbhost", defaults.getProperty("db.hostname"));
		assertEquals("1521", defaults.getProperty("db.port"));
		assertEquals("orcl", defaults.getProperty("db.sid"));
		assertEquals("@" + Passwords.goingOut("tiger"), defaults.getProperty("db.password"));
		assertEquals("scott", load(new File(home, "conf/sales.xml")).getProperty("db.username"));
		assertEquals("APEX_LISTENER", load(new File(home, "conf/sales_al.xml")).getProperty("db.username"));
		Properties rt = load(new File(home, "conf/sales_rt.xml"));
		assertEquals("APEX_REST_PUBLIC_USER", rt.getProperty("db.username"));
		// The _rt file leaves out db.password even though one was entered, so only values that
		// differ from defaults are written.
		assertEquals("the same password as defaults is not repeated", null, rt.getProperty("db.password"));
	}

	@Test
	public void migrateTurnsAnEarlierConfigurationIntoDefaults() throws Exception {
		File home = configured();
		home.mkdirs();
		Properties earlier = new Properties();
		earlier.setProperty("db.hostname", "oldhost");
		earlier.setProperty("db.sid", "XE");
		earlier.setProperty("db.password", "secret");
		// Written with storeToXML so it uses the same XML properties format that load reads.
		java.io.OutputStream out = new java.io.FileOutputStream(new File(home, "apex-config.xml"));
		earlier.storeToXML(out, null);
		out.close();
		war.run("2\n2\n", "migrate");
		Properties defaults = load(new File(home, "defaults.xml"));
		assertEquals("oldhost", defaults.getProperty("db.hostname"));
		assertEquals("@" + Passwords.goingOut("secret"), defaults.getProperty("db.password"));
		assertEquals("APEX_LISTENER", load(new File(home, "conf/apex_al.xml")).getProperty("db.username"));
		assertFalse(new File(home, "apex-config.xml").exists());
	}

	@Test
	public void setProperties() throws Exception {
		File home = configured();
		File input = tmp.newFile("in.properties");
		// A value starting with "!" is a plain password that gets encoded to the "@" form; a value
		// already starting with "@" is kept exactly as given.
		write(input, "db.port=1522\nmy.password=!secret\nkept.password=@abc\n");
		war.run(null, "set-properties", input.getPath());
		war.run(null, "set-properties", "--conf", "APEX", input.getPath());
		for (File file : new File[] { new File(home, "defaults.xml"), new File(home, "conf/apex.xml") }) {
			Properties saved = load(file);
			assertEquals("1522", saved.getProperty("db.port"));
			assertEquals("@" + Passwords.goingOut("secret"), saved.getProperty("my.password"));
			assertEquals("@abc", saved.getProperty("kept.password"));
		}
	}

	@Test
	public void staticWar() throws Exception {
		File images = tmp.newFolder("images");
		// Without --context-path, the WAR is named i.war and has the context root /i.
		String out = war.run("", "static", images.getAbsolutePath());
		File written = new File(tmp.getRoot(), "i.war");
		assertTrue(out, out.contains(written.getCanonicalPath()));
		ZipFile zip = new ZipFile(written);
		try {
			String weblogic = StreamCopy.string(zip.getInputStream(zip.getEntry("WEB-INF/weblogic.xml")));
			assertTrue(weblogic, weblogic.contains("<local-path>" + images.getAbsolutePath() + "</local-path>"));
			assertTrue(weblogic, weblogic.contains("<context-root>/i</context-root>"));
			assertTrue(zip.getEntry("WEB-INF/web.xml") != null && zip.getEntry("WEB-INF/sun-web.xml") != null);
		} finally {
			zip.close();
		}
		// The folder name "100%" checks that a percent sign in the path passes through, and
		// --context-path /j names the WAR j.war.
		String plain = war.run(null, "static", "--context-path", "/j", tmp.newFolder("100%").getAbsolutePath());
		assertTrue(plain, plain.contains(new File(tmp.getRoot(), "j.war").getCanonicalPath()));
	}

	@Test
	public void firstRunWizard() throws Exception {
		File folder = new File(tmp.getRoot(), "wizard");
		// With no command, the WAR starts the first-run wizard; its first answer is the
		// configuration folder, and the files then go under that folder's security subfolder.
		String out = war.run(folder.getAbsolutePath() + "\n\n\n2\nxe\n\npw\npw\n3\n2\n");
		assertTrue(out, out.contains("Security is not yet configured."));
		assertEquals(folder.getAbsolutePath(), ConfigDir.configDir(war.file()));
		assertEquals("APEX_PUBLIC_USER", load(new File(folder, "security/conf/apex.xml")).getProperty("db.username"));
		assertEquals("xe", load(new File(folder, "security/defaults.xml")).getProperty("db.sid"));
	}

	@Test
	public void endOfInputEndsTheQuestions() throws Exception {
		// start returns the process without waiting. Empty input must end the questions with a
		// message rather than hang, and the 60-second wait puts a bound on that.
		Process wizard = war.start("");
		assertTrue("the wizard ended", wizard.waitFor(60, TimeUnit.SECONDS));
		assertTrue(StreamCopy.string(wizard.getInputStream()).contains("The input ended before this question was answered"));
		configured();
		// setup is checked the same way, but only after configured(), so it asks its own questions
		// instead of running the wizard.
		Process setup = war.start("", "setup");
		assertTrue("setup ended", setup.waitFor(60, TimeUnit.SECONDS));
		assertTrue(StreamCopy.string(setup.getInputStream()).contains("The input ended before this question was answered"));
	}

	@Test
	public void aWarNamedWithoutADotRuns() throws Exception {
		File plain = new File(tmp.getRoot(), "securitywar");
		java.nio.file.Files.copy(war.file().toPath(), plain.toPath());
		// Uses the running JVM's own java binary and merges stderr into stdout, so the usage text
		// is read from one stream.
		Process help = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", plain.getPath(), "help")
				.redirectErrorStream(true).start();
		// The output is read in full before waitFor, so a full pipe cannot block the child
		// process.
		String usage = StreamCopy.string(help.getInputStream());
		assertEquals(usage, 0, help.waitFor());
		assertTrue(usage, usage.contains("java -jar securitywar <COMMAND> [OPTIONS] [ARGUMENTS]"));
	}

	@Test
	public void mistakes() throws Exception {
		configured();
		// An error prints the command's usage line, then the problem, then a blank line.
		String unknown = war.run(null, "set-properties", "--bogus", "x", "file");
		assertTrue(unknown, unknown.contains("java -jar security.war set-properties [--conf] <path>\n"));
		assertTrue(unknown, unknown.endsWith("Unknown option: --bogus\n\n"));
		assertTrue(war.run(null, "set-properties", "file", "--conf").endsWith("The option --conf needs a value\n\n"));
		assertTrue(war.run(null, "set-properties").endsWith("The argument <path> is missing\n\n"));
	}

	/**
	 * Stores a configuration folder in the WAR; answers the folder of its configurations.
	 */
	private File configured() throws Exception {
		// TemporaryFolder.newFolder fails if the folder already exists, so configured() can be
		// called at most once per test.
		File folder = tmp.newFolder("config");
		war.run(null, "configdir", folder.getAbsolutePath());
		return new File(folder, "security");
	}

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			// The files are in XML properties format, as the commands write them.
			properties.loadFromXML(in);
		} finally {
			in.close();
		}
		return properties;
	}

	private static void write(File file, String text) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			// The text is plain ASCII here, so UTF-8 bytes are the same as the ISO-8859-1 bytes
			// that Properties.load expects.
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
