/*
 * Packs a runnable WAR into a folder and runs it as a child JVM, as a user would with java -jar.
 * The constructor writes security.war with Launcher as main class, the given web.xml, each
 * class-path folder under WEB-INF/classes and the tomcat- jars under WEB-INF/lib. It also writes
 * the launcher package again at the WAR's root, where java -jar can load the main class. start
 * launches the WAR in that folder, wrapped in script when input is given, and run waits for it and
 * asserts exit code 0.
 */
package oracle.dbtools.test;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import oracle.dbtools.common.cmds.launcher.Launcher;
import oracle.dbtools.common.util.StreamCopy;

/**
 * A WAR made as the build makes it, from the compiled classes (and the test classes), run with
 * java -jar as a person runs it.
 */
public final class TestWar {

	public TestWar(File folder, String webXml) throws Exception {
		this.folder = folder;
		this.war = new File(folder, "security.war");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Launcher.class.getName());
		JarOutputStream out = new JarOutputStream(new FileOutputStream(war), manifest);
		try {
			add(out, "WEB-INF/web.xml", new java.io.ByteArrayInputStream(webXml.getBytes("UTF-8")));
			// Class-path folders supply the main and test classes; of the jars, only those named
			// tomcat- are packed.
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
				File file = new File(entry);
				if (file.isDirectory()) {
					addTree(out, file, "WEB-INF/classes/");
				} else if (file.getName().startsWith("tomcat-")) {
					add(out, "WEB-INF/lib/" + file.getName(), new FileInputStream(file));
				}
			}
			String launcher = Launcher.class.getPackage().getName().replace('.', '/') + "/";
			// Launcher must have been loaded from a class folder, because addTree lists a
			// directory.
			addTree(out, new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()), launcher), launcher);
		} finally {
			out.close();
		}
	}

	/**
	 * The product's own web.xml.
	 */
	public static String productWebXml() throws IOException {
		// The path is relative, so this works only with the project root as working directory.
		return StreamCopy.string(new FileInputStream("src/main/webapp/WEB-INF/web.xml"));
	}

	public File file() {
		return war;
	}

	/**
	 * Starts java -jar on the WAR in the folder; with input, in a pseudo-terminal that is given
	 * the input. Output and log go to the process's standard output.
	 */
	public Process start(String input, String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", war.getPath()));
		command.addAll(Arrays.asList(args));
		if (input != null) {
			StringBuilder line = new StringBuilder();
			for (String word : command) {
				line.append(" '").append(word).append('\'');
			}
			// script -qec runs the quoted line under a pseudo-terminal, returns its exit code and
			// sends the typescript to /dev/null; no word may contain a single quote.
			command = Arrays.asList("script", "-qec", line.toString(), "/dev/null");
		}
		// stderr is merged into stdout, so one stream carries both output and log.
		Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
		OutputStream in = process.getOutputStream();
		in.write((input == null ? "" : input).getBytes("UTF-8"));
		// Closing stdin gives the child end of input, at once when input is null.
		in.close();
		return process;
	}

	/**
	 * Runs the WAR to its end; answers what it printed, log included.
	 */
	public String run(String input, String... args) throws Exception {
		Process process = start(input, args);
		// Reading to the end before waitFor keeps the child from blocking on a full pipe. The
		// output becomes the assertion message when the exit code is not 0.
		String out = StreamCopy.string(process.getInputStream());
		assertEquals(out, 0, process.waitFor());
		return out;
	}

	private static void addTree(JarOutputStream out, File folder, String prefix) throws IOException {
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				addTree(out, file, prefix + file.getName() + "/");
			} else {
				add(out, prefix + file.getName(), new FileInputStream(file));
			}
		}
	}

	private static void add(JarOutputStream out, String name, InputStream in) throws IOException {
		out.putNextEntry(new ZipEntry(name));
		try {
			StreamCopy.drain(in, out);
		} finally {
			in.close();
		}
		out.closeEntry();
	}

	private final File folder;
	private final File war;
}
