/*
 * Declares a lookup of configurations by name, with an existence check and two reserved
 * configuration name constants.
 */
package oracle.dbtools.common.config;

import oracle.dbtools.common.util.AssociativeArray;

public interface Configurations extends AssociativeArray<String, Configuration>{
    public static String DEFAULT = "defaults";
    public static String DEFAULT_CONFIGURATION = "apex";

    Configuration get(final String configurationName);
    boolean exists(String name);
}
