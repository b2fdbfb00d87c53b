/*
 * Migrates the old settings into the default configuration. migrate loads the file, lays its
 * settings over the existing defaults, encodes plain passwords and rebuilds the configurations
 * through ConfigurationsBuilder.
 */
package oracle.dbtools.rt.config.setup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.dbtools.common.config.Configuration;
import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.ConfigurationsBuilder;
import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.Passwords;

/**
 * The configuration file of an earlier version, apex-config.xml: a properties file (in the XML
 * form of the configuration files) whose settings become those of the defaults configuration,
 * passwords encoded.
 */
abstract class ApexConfig {

	/**
	 * The configurations with the file's settings added to the defaults; null when there is no
	 * such file.
	 */
	static Configurations migrate(File apexConfig, Configurations existing) throws IOException {
		// A missing path and a directory both give null, which tells the caller there was nothing
		// to migrate.
		if (!apexConfig.isFile()) {
			return null;
		}
		Properties settings = new Properties();
		ConfigFiles.load(settings, apexConfig);
		List<String> pairs = new ArrayList<String>();
		Configuration defaults = existing.get(Configurations.DEFAULT);
		// Defaults that the file does not name are carried over first, so the rebuilt default
		// configuration still holds them. pairs alternates name and value. With defaults a=1 and
		// b=2 and a file with b=3, pairs becomes a, 1, b, 3.
		if (defaults != null) {
			for (String name : defaults) {
				if (!settings.containsKey(name)) {
					pairs.add(name);
					pairs.add(defaults.get(name));
				}
			}
		}
		for (String name : settings.stringPropertyNames()) {
			String value = settings.getProperty(name);
			// passwords are kept encoded, as set-properties keeps them
			if (name.endsWith(".password") && !value.startsWith("@")) {
				value = "@" + Passwords.goingOut(value);
			}
			pairs.add(name);
			pairs.add(value);
		}
		// The builder starts from existing and sets the default configuration from the name and
		// value pairs.
		return ConfigurationsBuilder.builder(existing).configuration(Configurations.DEFAULT, pairs.toArray(new String[pairs.size()])).build();
	}

	private ApexConfig() {
	}
}
