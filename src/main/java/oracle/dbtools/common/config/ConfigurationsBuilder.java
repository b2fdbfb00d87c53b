/*
 * Collects named configurations into an insertion-ordered map that also serves as the finished
 * Configurations, since build returns this same instance. Entries come from configuration calls,
 * given either as a ready Configuration or as flat value pairs wrapped in an anonymous
 * ConfigurationBase. The copying constructor adds them by name from an existing Configurations.
 * Lookups and iteration all read the one map, so entries added after build are still visible
 * through the built object.
 */
package oracle.dbtools.common.config;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;

public class ConfigurationsBuilder extends AssociativeArrays.Base<String, Configuration> implements Configurations {


    public static ConfigurationsBuilder builder() {
        return new ConfigurationsBuilder();
    }


    public static ConfigurationsBuilder builder(final Configurations existing) {
        return new ConfigurationsBuilder(existing);
    }


    public Configurations build() {
        return this;
    }


    public ConfigurationsBuilder configuration(final String name, final Configuration configuration) {
        // A repeated name replaces the earlier configuration but keeps that name's original
        // position in iteration order.
        configs.put(name, configuration);
        return this;
    }


    public ConfigurationsBuilder configuration(final String name,
            final String... valuePairs) {
        configuration(name, new ConfigurationBase() {

            @Override
            protected  AssociativeArray<String,String> values() {
                // The pairs are converted again on each call to values, not once when the
                // configuration is added.
                return AssociativeArrays.asArray(valuePairs);
            }

        });

        return this;
    }


    @Override
    public boolean exists(String name) {
        return configs.containsKey(name);
    }
    
    
    @Override
    public Configuration get(Object configurationName) {
        // A null name throws NullPointerException here, because toString is called on it before
        // the lookup.
        return get(configurationName.toString());
    }
    
    @Override
    public Configuration get(String configurationName) {
        return configs.get(configurationName);
    }


    @Override
    public Iterator<String> iterator() {
        return configs.keySet().iterator();
    }


    @Override
    public String toString() {
        return configs.toString();
    }


    private ConfigurationsBuilder() {
    }


    private ConfigurationsBuilder(final Configurations existing) {
        for (final String name : existing) {
            configuration(name, existing.get(name));
        }
    }


    private final Map<String, Configuration> configs = new LinkedHashMap<String, Configuration>();
}
