/*
 * Collects key/value settings for one named configuration, seeded from that configuration's
 * entries in an existing Configurations set, and keeps or diverts each value according to its
 * state. A DEFAULTS builder keeps every value it is given. A PUSH_TO_DEFAULTS builder keeps only
 * db.username and forwards every other value to its defaults builder. A NORMAL builder keeps only
 * values that differ from the defaults builder's current value, so callers must create and fill
 * the defaults builder with defaults() before calling builder().
 */
package oracle.dbtools.rt.config.setup;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.config.Configuration;
import oracle.dbtools.common.config.ConfigurationBase;
import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.MaybeEmpty;

/**
 * A builder implementation for a single {@link Configuration}, seeded from existing {@link Configurations}
 * 
 */
class ConfigurationBuilder implements MaybeEmpty {
    enum State {
        DEFAULTS, PUSH_TO_DEFAULTS, NORMAL
    }

    static ConfigurationBuilder defaults(Configurations existing) {
        final ConfigurationBuilder builder = new ConfigurationBuilder(State.DEFAULTS, null);
        existingConf(existing, builder, "defaults");
        return builder;
    }

    /**
     * Copies each entry of the named configuration through add(), so the builder's state decides
     * where seeded values land; a configuration that does not exist seeds nothing.
     */
    private static void existingConf(Configurations existing, final ConfigurationBuilder builder, String confName) {
        Configuration existingConf = existing.get(confName);
        if (existingConf != null) {
            for (String name : existingConf) {
                builder.add(name, existingConf.get(name));
            }
        }
    }

    static ConfigurationBuilder builder(ConfigurationBuilder defaults, Configurations existing, String name) {
        // True when at most one configuration exists yet; then a plain-named configuration sends
        // its settings into defaults, while names ending in _al or _rt always stay NORMAL.
        boolean noExistingConfs = Iterables.size(existing) <= 1;
        State state = State.NORMAL;
        if (noExistingConfs && !name.endsWith("_al") && !name.endsWith("_rt")) {
            state = State.PUSH_TO_DEFAULTS;
        }
        final ConfigurationBuilder builder = new ConfigurationBuilder(state, defaults);
        existingConf(existing, builder, name);
        return builder;
    }

    private ConfigurationBuilder(State state, ConfigurationBuilder defaults) {
        this.state = state;
        this.defaults = defaults;
    }

    /**
     * Add a key->value mapping to the builder
     * 
     * @param name
     *            the key
     * @param value
     *            the value
     * @return the builder
     */
    ConfigurationBuilder add(String name, String value) {
        switch (state) {
        case DEFAULTS:
            values.put(name, value);
            break;
        case PUSH_TO_DEFAULTS:
            // db.username is kept local even while other values are pushed into defaults.
            if ("db.username".equals(name)) {
                values.put(name, value);
            } else {
                defaults.add(name, value);
            }
            break;
        case NORMAL:
            // Example: with db.port=1521 already in defaults, adding db.port=1521 keeps nothing
            // here, while adding 1522 keeps it.
            String defaultValue = defaults.get(name);
            if (!value.equals(defaultValue)) {
                values.put(name, value);
            }
            break;
        }
        return this;
    }

    private String get(String name) {
        return values.get(name);
    }

    Configuration build() {
        return new ConfigurationBase() {
            @Override
            protected AssociativeArray<String, String> values() {
                return AssociativeArrays.fromMap(ConfigurationBuilder.this.values);
            }
        };
    }

    /**
     * True when nothing was kept locally, e.g. a NORMAL builder whose every value matched the
     * defaults.
     */
    public boolean isEmpty() {
        return values.isEmpty();
    }

    private final Map<String, String> values = new LinkedHashMap<String, String>();
    private final ConfigurationBuilder defaults;
    private final State state;
}
