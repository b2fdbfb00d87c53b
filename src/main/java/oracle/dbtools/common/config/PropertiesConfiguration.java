/*
 * Builds a configuration from Java properties, given either directly or loaded from a stream into
 * a SortedProperties. The properties are converted in the constructor into the associative array
 * that values returns.
 */
package oracle.dbtools.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.SortedProperties;

public class PropertiesConfiguration extends ConfigurationBase {

    public PropertiesConfiguration(final InputStream content) throws IOException {
        // Loading finishes before the object exists, so a read failure surfaces as an IOException
        // from this constructor.
        this(properties(content));
    }


    public PropertiesConfiguration(final Properties properties) {
        values = ConfigFiles.asArray(properties);
    }


    @Override
    protected AssociativeArray<String, String> values() {
        return values;
    }


    private static Properties properties(final InputStream content)
            throws IOException {
        final Properties props = new SortedProperties();
        ConfigFiles.load(props, content, true);
        return props;
    }


    private final AssociativeArray<String, String> values;
}
