/*
 * Declares callbacks fired when a named configuration changes, receiving its new contents, or when
 * it is removed.
 */
package oracle.dbtools.common.config;

import java.util.EventListener;

public interface ConfigurationEventListener extends EventListener {
    void configurationChanged(final String configurationName, final Configuration configuration);
    void configurationRemoved(final String configurationName);
}
