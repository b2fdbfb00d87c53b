/*
 * Holds the one folder that every configuration reader of a deployment shares. setup computes it
 * once from the context path and the base folder, and getFolder throws until setup has run, so
 * setup must come before any reading.
 */
package oracle.dbtools.common.config.file;

import java.io.File;
import java.io.IOException;

import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;

/**
 * The configuration folder of one deployment: the context's folder inside the configuration
 * folder that web.xml names. The first setup binds it until teardown.
 */
public final class ConfigurationFolder {

	/**
	 * The context path may start with "/"; the root context "" uses the folder "ROOT". Without a
	 * configuration folder the working folder's "config" folder is used, which normally does not
	 * exist yet.
	 */
	public synchronized void setup(String contextPath, String configDir) throws IOException {
		// Later setups are ignored until teardown clears the folder, even when they name another
		// context or base.
		if (folder != null) {
			return;
		}
		String name = contextPath == null ? "" : contextPath;
		while (name.startsWith("/")) {
			name = name.substring(1);
		}
		if (name.isEmpty()) {
			name = "ROOT";
		}
		File dir = new File(NullOrEmpty.nullOrEmpty(configDir) ? "config" : configDir);
		// Example: context "/ords" with base "/opt/cfg" gives /opt/cfg/ords, with the base made
		// canonical, while context "" gives /opt/cfg/ROOT.
		folder = new File(dir.getCanonicalFile(), name);
	}

	public synchronized File getFolder() {
		if (folder == null) {
			throw new IllegalStateException("ConfigurationFolder.setup");
		}
		return folder;
	}

	public void logConfigFolder() {
		LOG.info("Using configuration folder: " + getFolder().getAbsolutePath());
	}

	public synchronized void teardown() {
		folder = null;
	}

	private ConfigurationFolder() {
	}

	private File folder;

	public static final ConfigurationFolder INSTANCE = new ConfigurationFolder();

	private static final Log LOG = Log.get(ConfigurationFolder.class);
}
