/*
 * Finds its own WAR through its code source, unpacks the needed entries into a new temporary
 * folder, and builds a separate class loader over them. The command class is then looked up by
 * name in that loader and its static main is called by reflection, so no program class is loaded
 * from the WAR root. A shutdown hook deletes the temporary folder when the JVM exits.
 */
package oracle.dbtools.common.cmds.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The entry point of "java -jar &lt;war&gt; &lt;command&gt; ...", kept at the root of the WAR. It
 * copies WEB-INF/classes and the jars of WEB-INF/lib out to a temporary folder (the configdir
 * command rewrites the WAR in place), loads the program from there and hands the arguments to
 * Commands.main with the URL of the WAR. It uses nothing but the JDK, since nothing else is on the
 * class path of the WAR's root.
 */
public final class Launcher {

	public static void main(String[] args) throws Exception {
		URL war = Launcher.class.getProtectionDomain().getCodeSource().getLocation();
		// createTempFile reserves a unique name; deleting the file frees that name to become a
		// folder, which extraction makes with mkdirs.
		final File folder = File.createTempFile("security", ".run");
		folder.delete();
		List<URL> path = extract(new File(war.toURI()), folder);
		// The hook also runs after the System.exit below.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				delete(folder);
			}
		});

		// The parent is the launcher loader's parent, so classes seen only through the WAR root,
		// Launcher included, are hidden from the program while JDK classes still resolve.
		ClassLoader loader = new URLClassLoader(path.toArray(new URL[path.size()]), Launcher.class.getClassLoader().getParent());
		// Code that loads classes through the thread's context loader then finds the extracted
		// classes, not the WAR root.
		Thread.currentThread().setContextClassLoader(loader);
		try {
			// Looks up main(URL, String[]) and invokes it statically with the WAR location and the
			// arguments unchanged.
			Class.forName(COMMANDS, true, loader).getMethod("main", URL.class, String[].class).invoke(null, war, args);
		} catch (InvocationTargetException e) {
			e.getCause().printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Copies the classes folder and the library jars; answers the class path they make.
	 */
	private static List<URL> extract(File war, File folder) throws IOException {
		List<URL> path = new ArrayList<URL>();
		File classes = new File(folder, CLASSES);
		classes.mkdirs();
		// The classes folder comes first in the path, so its classes win over same-named ones in
		// the jars.
		path.add(classes.toURI().toURL());
		ZipFile zip = new ZipFile(war);
		try {
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				// Keeps every file under WEB-INF/classes/ and only .jar files under WEB-INF/lib/;
				// e.g. WEB-INF/lib/a.jar is kept, WEB-INF/lib/readme.txt and WEB-INF/web.xml are
				// not.
				if (entry.isDirectory() || !(name.startsWith(CLASSES) || (name.startsWith(LIB) && name.endsWith(".jar")))) {
					continue;
				}
				File file = new File(folder, name);
				// Parent folders are made for each entry, since a zip need not list its
				// directories before their files.
				file.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
					in.close();
				}
				// Each jar joins the path as it is written; files under classes are already
				// covered by the folder URL added first.
				if (name.startsWith(LIB)) {
					path.add(file.toURI().toURL());
				}
			}
		} finally {
			zip.close();
		}
		return path;
	}

	/**
	 * Depth first: children go before their folder, since File.delete fails on a non-empty
	 * directory; listFiles answers null for a plain file, which ends the recursion.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	private Launcher() {
	}

	private static final String CLASSES = "WEB-INF/classes/";
	private static final String LIB = "WEB-INF/lib/";
	private static final String COMMANDS = "oracle.dbtools.common.cmds.Commands";
}
