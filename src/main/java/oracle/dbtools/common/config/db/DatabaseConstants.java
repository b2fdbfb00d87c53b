/*
 * Configuration key names and fixed values that DatabaseConfig reads when it builds JDBC URLs and
 * sizes UCP connection pools.
 */
package oracle.dbtools.common.config.db;

public class DatabaseConstants {
  /**
   * The pool name whose missing configuration DatabaseConfig does not log.
   */
  public static final String APPLICATION_NAME = "apex";

  public static final String CACHETYPE_EXPIRE = "expire";
  public static final String CACHETYPE_LRU = "lru";

  public static final String DB_CONNECTION_TYPE = "db.connectionType";

  public static final String DB_CUSTOMURL = "db.customURL";
  public static final String DB_HOST = "db.hostname";

  
  /**
   * Accepted db.connectionType values, compared case-insensitively. Any other value yields no URL.
   */
  public static final String CONN_TYPE_BASIC = "basic";
  public static final String CONN_TYPE_CUSTOMURL = "customurl";
  public static final String CONN_TYPE_TNS = "tns";

  public static final String DB_PASSWORD = "db.password";
  public static final String DB_PORT = "db.port";
  public static final String DB_PROXY_PLSQL_GATEWAY = "db.proxyPlSqlGateway";
  public static final String DB_SERVICE_NAME_SUFFIX = "db.serviceNameSuffix";
  public static final String DB_SERVICENAME = "db.servicename";
  public static final String DB_SID = "db.sid";
  public static final String DB_TNSALIASNAME = "db.tnsAliasName";
  public static final String DB_TNSDIRECTORY = "db.tnsDirectory";
  public static final String DB_USERNAME = "db.username";

  public static final String DB_PER_THREAD_CACHE = "db.cacheConnectionPerThread";

  /**
   * Inserted after "jdbc:oracle:" in built URLs. thin is the default.
   */
  public static final String DRIVERTYPE_OCI8 = "oci8";
  public static final String DRIVERTYPE_THIN = "thin";

  /**
   * Still read by createPool, with a default timeout of 0.
   */
  @Deprecated
  public static final String JDBC_ABANDONEDCONNECTIONTIMEOUT = "jdbc.AbandonedConnectionTimeout";
  
  public static final String JDBC_DRIVERTYPE = "jdbc.DriverType";
  /**
   * Pool settings read by createPool. Absent keys fall back to its built-in defaults, and only
   * MaxLimit and InitialLimit log the sizing warning.
   */
  public static final String JDBC_INACTIVITYTIMEOUT = "jdbc.InactivityTimeout";
  public static final String JDBC_INITIALLIMIT = "jdbc.InitialLimit";
  public static final String JDBC_MAXCONNECTIONREUSECOUNT = "jdbc.MaxConnectionReuseCount";
  public static final String JDBC_MAXLIMIT = "jdbc.MaxLimit";
  public static final String JDBC_MAXSTATEMENTSLIMIT = "jdbc.MaxStatementsLimit";
  public static final String JDBC_MINLIMIT = "jdbc.MinLimit";
  public static final String JDBC_ONS_CONFIG = "jdbc.ONSConfig";
  public static final String JDBC_ONS_ENABLED = "jdbc.enableONS";
  public static final String JDBC_STATEMENT_TIMEOUT = "jdbc.statementTimeout";
}
