/*
 * Keeps the configurations in memory as one map whose first entry is "defaults" and whose other
 * entries follow in sorted order, each layering its own file's values over the defaults. setup and
 * update replace the whole map at once through a volatile field, so readers see either the old set
 * or the new one. update writes and deletes files, rereads the folder, and then, outside the lock,
 * tells the listeners of the names it changed or removed.
 */
package oracle.dbtools.common.config.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import oracle.dbtools.common.config.Configuration;
import oracle.dbtools.common.config.ConfigurationBase;
import oracle.dbtools.common.config.ConfigurationEventListener;
import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.config.PropertiesConfiguration;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.SortedProperties;

/**
 * The configurations kept as XML properties files in the configuration folder: "defaults" in
 * defaults.xml, every other one in conf/&lt;name&gt;.xml. The values of "defaults" stand behind
 * those of every other configuration.
 */
public class ConfigurationFiles extends AssociativeArrays.Base<String, Configuration> implements ConfigurationsProvider {

	/**
	 * True when the folder holds at least one configuration besides "defaults".
	 */
	public static boolean isConfigured(File home) {
		File[] confs = confFolder(home).listFiles();
		if (confs != null) {
			for (File conf : confs) {
				// Looks only in the conf subfolder, so defaults.xml in the folder itself does not
				// count; a missing conf folder gives null and so false.
				if (conf.isFile() && conf.getName().endsWith(XML)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public Configuration get(Object name) {
		// Any key is looked up by its string form; null is never a name.
		return name == null ? null : get(name.toString());
	}

	@Override
	public Configuration get(String name) {
		return configurations.get(name);
	}

	@Override
	public boolean exists(String name) {
		return configurations.containsKey(name);
	}

	/**
	 * "defaults" first, then the other names in sorted order.
	 */
	@Override
	public Iterator<String> iterator() {
		return configurations.keySet().iterator();
	}

	/**
	 * The listener is told the configuration's current values at once, when it exists.
	 */
	@Override
	public void addListener(String configurationName, ConfigurationEventListener listener) {
		// The listener is added under the lock but told after the lock is released, as update also
		// does.
		synchronized (this) {
			listeners.add(Pair.pair(configurationName, listener));
		}
		if (exists(configurationName)) {
			listener.configurationChanged(configurationName, get(configurationName));
		}
	}

	@Override
	public synchronized void removeListener(ConfigurationEventListener listener) {
		for (Iterator<Pair<String, ConfigurationEventListener>> i = listeners.iterator(); i.hasNext();) {
			// Matches by identity and removes the listener from every name it was added under.
			if (i.next().second() == listener) {
				i.remove();
			}
		}
	}

	/**
	 * Reads the files of the folder that ConfigurationFolder is bound to.
	 */
	@Override
	public synchronized void setup() {
		configurations = read(ConfigurationFolder.INSTANCE.getFolder());
	}

	@Override
	public synchronized void teardown() {
		// Back to a map with only an empty "defaults", the same state as before the first setup.
		configurations = empty();
		listeners.clear();
	}

	/**
	 * Writes the own values of each given configuration to its file and removes the files of the
	 * configurations that are not given, then tells the listeners.
	 *
	 * @throws IllegalArgumentException when a name cannot be a configuration's name.
	 */
	@Override
	public void update(Configurations update) {
		File home = ConfigurationFolder.INSTANCE.getFolder();
		Map<String, Properties> files = new LinkedHashMap<String, Properties>();
		// Every name is checked and converted before any file is touched, so a bad name leaves the
		// folder unchanged.
		for (String name : update) {
			// Example: "prod.db-1" passes, while ".hidden", ".." and "a/b" throw, so a name never
			// reaches outside its folder.
			if (!name.matches("[A-Za-z0-9_$#.-]+") || name.startsWith(".")) {
				throw new IllegalArgumentException(name);
			}
			files.put(name, AssociativeArrays.asProperties(AssociativeArrays.unmerge(update.get(name))));
		}
		List<String> removed = new ArrayList<String>();
		synchronized (this) {
			try {
				for (Map.Entry<String, Properties> file : files.entrySet()) {
					ConfigFiles.save(file.getValue(), file(home, file.getKey()));
				}
				// Compares with the map as last read, so every configuration absent from the
				// update has its file deleted, and that includes "defaults", which every map
				// holds.
				for (String name : configurations.keySet()) {
					if (!files.containsKey(name)) {
						Files.delete(file(home, name));
						removed.add(name);
					}
				}
			} catch (IOException e) {
				// The unchecked rethrow skips both the reread and the notices.
				throw new IllegalStateException(e);
			}
			// Reread from disk rather than built from the update, so the map matches the files as
			// written.
			configurations = read(home);
		}
		// Iterates a copy taken under the lock, so a listener may add or remove listeners while it
		// is being told.
		for (Pair<String, ConfigurationEventListener> listener : listeners()) {
			// Listeners of names the update neither wrote nor removed hear nothing.
			if (removed.contains(listener.first())) {
				listener.second().configurationRemoved(listener.first());
			} else if (files.containsKey(listener.first())) {
				listener.second().configurationChanged(listener.first(), get(listener.first()));
			}
		}
	}

	private synchronized List<Pair<String, ConfigurationEventListener>> listeners() {
		return new ArrayList<Pair<String, ConfigurationEventListener>>(listeners);
	}

	private static Map<String, Configuration> read(File home) {
		Map<String, Configuration> read = empty();
		final Configuration defaults = load(new File(home, Configurations.DEFAULT + XML));
		read.put(Configurations.DEFAULT, defaults);
		// The TreeMap sorts the other names, and adding them after "defaults" to the LinkedHashMap
		// gives the order that iterator promises.
		Map<String, Configuration> named = new TreeMap<String, Configuration>();
		File[] confs = confFolder(home).listFiles();
		if (confs != null) {
			for (File conf : confs) {
				String name = conf.getName();
				// The .xml suffix is stripped inside the test, so "prod.xml" becomes "prod", and
				// conf/defaults.xml is skipped so it cannot replace the real defaults.
				if (conf.isFile() && name.endsWith(XML) && !Configurations.DEFAULT.equals(name = name.substring(0, name.length() - XML.length()))) {
					named.put(name, merged(load(conf), defaults));
				}
			}
		}
		read.putAll(named);
		return read;
	}

	private static Configuration merged(final Configuration own, final Configuration defaults) {
		return new ConfigurationBase() {
			@Override
			protected AssociativeArray<String, String> values() {
				// The merge is made again on every call to values rather than once.
				return AssociativeArrays.merge((AssociativeArray<String, String>) own, defaults);
			}
		};
	}

	/**
	 * A file that does not exist, or cannot be read, holds no values.
	 */
	private static Configuration load(File file) {
		if (file.isFile()) {
			InputStream in = null;
			try {
				in = Files.inputStream(file);
				return new PropertiesConfiguration(in);
			} catch (IOException e) {
				// A file that exists but cannot be read stops the whole read with an unchecked
				// error that names its path.
				throw new IllegalStateException(file.getAbsolutePath(), e);
			} finally {
				Closeables.close(in);
			}
		}
		return new PropertiesConfiguration(new SortedProperties());
	}

	private static File file(File home, String name) {
		return Configurations.DEFAULT.equals(name) ? new File(home, name + XML) : new File(confFolder(home), name + XML);
	}

	private static File confFolder(File home) {
		return new File(home, "conf");
	}

	private static Map<String, Configuration> empty() {
		Map<String, Configuration> empty = new LinkedHashMap<String, Configuration>();
		empty.put(Configurations.DEFAULT, new PropertiesConfiguration(new SortedProperties()));
		return empty;
	}

	private ConfigurationFiles() {
	}

	private volatile Map<String, Configuration> configurations = empty();

	private final List<Pair<String, ConfigurationEventListener>> listeners = new ArrayList<Pair<String, ConfigurationEventListener>>();

	private static final String XML = ".xml";

	public static final ConfigurationFiles INSTANCE = new ConfigurationFiles();
}
