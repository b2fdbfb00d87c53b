/*
 * Extends configuration lookup with per-name change listeners, setup and teardown, and a bulk
 * update. The shared INSTANCE is ConfigurationFiles.INSTANCE.
 */
package oracle.dbtools.common.config;

import oracle.dbtools.common.config.file.ConfigurationFiles;

public interface ConfigurationsProvider extends Configurations {
    public static ConfigurationsProvider INSTANCE = ConfigurationFiles.INSTANCE;
    void addListener(final String configurationName, final ConfigurationEventListener listener);
    void removeListener(final ConfigurationEventListener listener);
    void setup();
    void teardown();
    void update(final Configurations configurations);
}
