/*
 * Exposes the configuration named by Configurations.DEFAULT through one shared instance. It
 * fetches that configuration from the provider INSTANCE on every call instead of caching it, so
 * each read sees the provider's current defaults. Every read delegates to it. When it is absent,
 * calls throw IllegalStateException, except the default-value lookup with a non-null default,
 * which logs the error and returns that default.
 */
package oracle.dbtools.common.config;

import java.util.Iterator;

import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Log;

public class GlobalConfiguration extends AssociativeArrays.Base<String, String> implements Configuration  {

    public static GlobalConfiguration globalConfiguration() {
        return INSTANCE;
    }


    private GlobalConfiguration() {}


    @Override
    public String get(final Object name) {
        return conf().get(name);
    }


    @Override
    public String getPassword(final String name) {
        return conf().getPassword(name);
    }


    @Override
    public String get(String name) {
        return conf().get(name);
    }


    @Override
    public String get(String name, String defaultValue) {
        try {
            // Any IllegalStateException is handled below, whether it comes from conf or from the
            // delegated get.
            return conf().get(name, defaultValue);
        } catch (IllegalStateException e) {
            // Without a default configuration, fall back to the given default value if there is one
            if (defaultValue == null) {
                // A null default leaves nothing to fall back on, so the missing-configuration
                // error propagates to the caller.
                throw e;
            }
            LOG.finest(e);
            return defaultValue;
        }
    }


    @Override
    public Iterator<String> iterator() {
        return conf().iterator();
    }

    
    private static Configuration conf() {
        Configuration defaults = ConfigurationsProvider.INSTANCE.get(Configurations.DEFAULT);
        if (defaults == null) {
            throw new IllegalStateException("No default configuration found");
        }
        return defaults;
    }
    
    public boolean exists() {
        return ConfigurationsProvider.INSTANCE.exists(Configurations.DEFAULT);
    }


    public void addListener(ConfigurationEventListener configurationEventListener) {
        // The listener is registered only for the defaults configuration name, not for other
        // configurations.
        ConfigurationsProvider.INSTANCE.addListener(Configurations.DEFAULT, configurationEventListener);
        
    }


    private static final GlobalConfiguration INSTANCE = new GlobalConfiguration();
    private static final Log LOG = Log.get(GlobalConfiguration.class);
}
