/*
 * Reads typed settings from one named configuration and falls back to a default supplied by the
 * caller when a key is absent. Integer reads can also log a sizing notice at a chosen level when
 * the result does not exceed the default.
 */
package oracle.dbtools.common.config.db;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.Configuration;
import oracle.dbtools.common.util.PrimitiveTypes;

class ConfigurationValues {
  private final String confName;
  private final Configuration conf;
  private final Logger log;

  ConfigurationValues(String confName, Configuration conf, Logger log) {
    this.confName = confName;
    this.conf = conf;
    this.log = log;
  }

  /**
   * The default is returned only when the key is missing. A value that is present is converted by
   * PrimitiveTypes.
   */
  boolean booleanValue(String name, boolean defaultValue) {
    boolean value = defaultValue;

    String text = conf.get(name);
    if (text != null) {
      value = PrimitiveTypes.valueOf(text, Boolean.class);
    }

    return value;
  }

  String get(String name) {
    return conf.get(name);
  }

  String getPassword(String name) {
    return conf.getPassword(name);
  }
  
  int intValue(Level level, String name, int defaultValue) {
    int value = defaultValue;

    String text = conf.get(name);
    if (text != null) {
      value = PrimitiveTypes.valueOf(text, Integer.class);
    }
    // The notice fires whenever the value is at or below the default, not only when the key is
    // missing. With a default of 10, a configured 10 or 5 logs the notice and 20 does not.
    // Level.OFF turns it off.
    if(!Level.OFF.equals(level) && value <= defaultValue){
        TranslatableMessage usingDefaultValue = new TranslatableMessage(
                DbCommonMessages.class, "ConfigurationValues.0",
                "*** {0} in configuration {1} is using the a value of {2}, this setting may not be sized adequately for a production environment ***",
          name,
          confName,
          value);
      log.log(level,  usingDefaultValue.toString(Locale.getDefault()));
    }
    
    return value;
  }

  /**
   * Passes Level.OFF, so no sizing notice is ever logged.
   */
  int intValue(String name, int defaultValue) {
      return intValue(Level.OFF, name, defaultValue);
    }
}
