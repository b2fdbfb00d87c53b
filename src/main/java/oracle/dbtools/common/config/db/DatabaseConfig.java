/*
 * Creates and caches Oracle UCP connection pools, one per pool identifier, from named
 * configurations, and hands out connections through a per-thread cache. A request goes from
 * PER_THREAD_CACHE to DatabaseFactory and then to getPool. getPool checks POOLS and, on a miss,
 * loads the configuration, may narrow it to one service, validates it and builds the pool under a
 * class-wide lock. createPool turns configuration keys into a JDBC URL, connection properties and
 * pool sizes. A pool identifier joins a lowercased pool name and an optional service name with
 * '|'.
 */
package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.common.config.Configuration;
import oracle.dbtools.common.config.ConfigurationBase;
import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.jdbc.ConnectionConfigurationError;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Invocations;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Selector;
import oracle.jdbc.OracleConnection;
import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

public abstract class DatabaseConfig {
  public static PerThreadConnectionCache connectionCache() {
    return PER_THREAD_CACHE;
  }

  /**
   * Acts only on pools recorded in POOLS, whose keys are lowercased identifiers, so name must
   * already be in that form. The manager purges, stops and destroys the pool only if it still
   * knows it, and the map entry is dropped either way. If the manager throws, the failure is
   * logged and the entry is kept.
   */
  public static void destroyPool(String name) {
    if (POOLS.containsKey(name)) {
      try {
        UniversalConnectionPoolManager mgr = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();

        if (exists(mgr, name)) {
          mgr.purgeConnectionPool(name);
          mgr.stopConnectionPool(name);
          mgr.destroyConnectionPool(name);
        }

        POOLS.remove(name);
      } catch (UniversalConnectionPoolException ex) {
        LOG.severe("Could not destroy pool:" + name);
        LOG.severe(ex);
      }
    }
  }

  /**
   * PER_THREAD_CACHE is built with DatabaseFactory, which takes connections from getPool for this
   * identifier.
   */
  public static OracleConnection getConnection(String name) {
    return (OracleConnection)PER_THREAD_CACHE.get(name);
  }

  /**
   * Only the pool name is lowercased and the service name keeps its case. For example ("Apex",
   * "Sales") gives "apex|Sales", and ("Apex", null) gives "apex".
   */
  public static String poolIdentifier(String poolName, String serviceName) {
    StringBuilder b = new StringBuilder(poolName.toLowerCase());

    if (serviceName != null) {
      b.append('|').append(serviceName);
    }

    return b.toString();
  }

  /**
   * Extracts the name part of an identifier: "apex|sales" gives "apex", and an identifier without
   * '|' comes back unchanged.
   */
  public static String poolName(String poolIdentifier) {
    int pipe = poolIdentifier.indexOf('|');

    if (pipe == -1) {
      return poolIdentifier;
    }

    return poolIdentifier.substring(0, pipe);
  }

  /**
   * When set, getPool wraps each pool it returns with invocations.trace. Passing null turns
   * tracing off.
   */
  public static void recordInvocations(Invocations invocations) {
    DatabaseConfig.invocations = invocations;
  }

  /**
   * The check goes through getPool, so a pool that is missing gets created along the way. A
   * missing configuration is logged as severe and a failed validation or build only at fine level.
   * Both cases return false.
   */
  public static boolean serviceExists(String poolName, String serviceName) {
    try {
      String poolIdentifier = poolIdentifier(poolName, serviceName);

      PoolDataSource pool = getPool(poolIdentifier);
      if (pool == null) {
        return false;
      }

      return true;
    } catch (ConnectionPoolException ex) {
      switch (ex.error()) {
      case DOES_NOT_EXIST:
        LOG.severe(poolName + " does not exist");
        break;
      case BAD_CONFIGURATION:
        LOG.fine(ex);
        break;
      default:
        // NO-OP
      }
      LOG.finest(ex);
    }

    return false;
  }

  /**
   * Splits at the first '|', so "apex|a|b" gives "a|b". A null result means there is no service
   * part.
   */
  public static String serviceName(String poolIdentifier) {
    int pipe = poolIdentifier.indexOf('|');

    if (pipe == -1) {
      return null;
    }
    return poolIdentifier.substring(pipe + 1);
  }

  /**
   * Connection-type names match case-insensitively. Any type other than basic, tns or customurl
   * gives null.
   */
  static String getURL(Configuration conf) {
    String url = null;
    String connType = conf.get(DatabaseConstants.DB_CONNECTION_TYPE, DatabaseConstants.CONN_TYPE_BASIC);
    String driverType = conf.get(DatabaseConstants.JDBC_DRIVERTYPE, DatabaseConstants.DRIVERTYPE_THIN);

    if (connType.equalsIgnoreCase(DatabaseConstants.CONN_TYPE_BASIC)) {
      String hostName = conf.get(DatabaseConstants.DB_HOST, "localhost");
      String port = conf.get(DatabaseConstants.DB_PORT, "");
      String sid = conf.get(DatabaseConstants.DB_SID, "");
      String serviceName = conf.get(DatabaseConstants.DB_SERVICENAME, "");

      // A service name takes precedence over the SID. Host db1, port 1521 and service orcl give
      // jdbc:oracle:thin:@//db1:1521/orcl. Without a service the SID form is used,
      // jdbc:oracle:thin:@db1:1521:orcl.
      if (serviceName != null && !serviceName.isEmpty()) {
        url = "jdbc:oracle:" + driverType + ":@//" + hostName + ":" + port + "/" + serviceName;
      } else {
        url = "jdbc:oracle:" + driverType + ":@" + hostName + ":" + port + ":" + sid;
      }
    } else if (connType.equalsIgnoreCase(DatabaseConstants.CONN_TYPE_TNS)) {
      String tnsAdminDir = conf.get(DatabaseConstants.DB_TNSDIRECTORY, "");
      if (tnsAdminDir != null && !tnsAdminDir.isEmpty()) {
        // This is a JVM-wide system property, so it replaces any directory that an earlier tns
        // configuration set.
        System.setProperty("oracle.net.tns_admin", tnsAdminDir);
      }
      String tnsAliasName = conf.get(DatabaseConstants.DB_TNSALIASNAME, "");
      url = "jdbc:oracle:" + driverType + ":@" + tnsAliasName;
    }

    else if (connType.equalsIgnoreCase(DatabaseConstants.CONN_TYPE_CUSTOMURL)) {
      url = conf.get(DatabaseConstants.DB_CUSTOMURL, "");
    }
    return url;
  }

  private static ConnectionPoolException badConfiguration(String name, Iterable<ConnectionConfigurationError> errors) {
    return ConnectionPoolException.badConfiguration(name, errors);
  }

  /**
   * Any SQLException or pool-manager failure during setup is collected and rethrown as a
   * bad-configuration ConnectionPoolException. The pool is registered with the manager only as the
   * last step.
   */
  private static PoolDataSource createPool(String name, Configuration conf) throws ConnectionPoolException {
    Logger log = Logger.getLogger(DatabaseConfig.class.getName());
    ConfigurationValues values = new ConfigurationValues(name, conf, log);
    List<ConnectionConfigurationError> errors = new ArrayList<ConnectionConfigurationError>();

    try {
      PoolDataSource pds = PoolDataSourceFactory.getPoolDataSource();

      pds.setConnectionFactoryClassName("oracle.jdbc.pool.OracleDataSource");

      LOG.fine("Creating Pool:" + name);
      // set the connection related properties of the DataSource
      pds.setConnectionPoolName(name);

      String passwd = values.getPassword(DatabaseConstants.DB_PASSWORD);
      LOG.console("Configuration properties for: " + name);
      
      // Prints every setting to standard output, with password values replaced by
      // PASSWORD_SUBSTITUTE.
      listConfiguration(conf);

      pds.setUser(values.get(DatabaseConstants.DB_USERNAME));
      pds.setPassword(passwd);
      String url = getURL(conf);
      pds.setURL(url);

      // Every configuration entry, not only the JDBC ones, goes to the driver as a connection
      // property. A fixed program name is set only if the configuration gives none.
      Properties props = AssociativeArrays.asProperties(conf);

      if (props.getProperty("v$session.program") == null) {
        props.setProperty("v$session.program", "APEX Listener");
      }
      pds.setConnectionProperties(props);

      // set the pool related properties
      pds.setValidateConnectionOnBorrow(true);
      // When a key is absent these defaults apply: reuse count 1000, min 2, max 10, initial 3,
      // inactivity 1800 seconds, abandoned 0 and statements 10. Only the max and initial sizes log
      // the sizing warning.
      pds.setMaxConnectionReuseCount(values.intValue(DatabaseConstants.JDBC_MAXCONNECTIONREUSECOUNT, 1000));
      pds.setMinPoolSize(values.intValue(DatabaseConstants.JDBC_MINLIMIT, 2));
      pds.setMaxPoolSize(values.intValue(Level.WARNING, DatabaseConstants.JDBC_MAXLIMIT, 10));
      pds.setInitialPoolSize(values.intValue(Level.WARNING, DatabaseConstants.JDBC_INITIALLIMIT, 3));

      pds.setInactiveConnectionTimeout(values.intValue(DatabaseConstants.JDBC_INACTIVITYTIMEOUT, 30 * 60));

      pds.setAbandonedConnectionTimeout(values.intValue(DatabaseConstants.JDBC_ABANDONEDCONNECTIONTIMEOUT, 0));
      pds.setMaxStatements(values.intValue(DatabaseConstants.JDBC_MAXSTATEMENTSLIMIT, 10));
      pds.setFastConnectionFailoverEnabled(values.booleanValue(DatabaseConstants.JDBC_ONS_ENABLED, false));
      pds.setONSConfiguration(conf.get(DatabaseConstants.JDBC_ONS_CONFIG, null));


      UniversalConnectionPoolManager mgr = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
      // Switch off MXBean registration for the pool
      mgr.setJmxEnabled(false);
      mgr.createConnectionPool((UniversalConnectionPoolAdapter)pds);
      
      return pds;
    } catch (SQLException ex) {
      errors.add(new ConnectionConfigurationError(ex));
    } catch (UniversalConnectionPoolException ex) {
      errors.add(new ConnectionConfigurationError(ex));
    }

    throw badConfiguration(name, errors);
  }

  /**
   * A missing configuration for the pool named exactly "apex" is not logged. The exception is
   * still returned for the caller to throw.
   */
  private static ConnectionPoolException doesNotExist(String name) {
    ConnectionPoolException cpe = ConnectionPoolException.doesNotExist(name);

    if (!name.equals(DatabaseConstants.APPLICATION_NAME)) {
      LOG.severe(cpe.getMessage());
    }

    return cpe;
  }

  private static boolean exists(UniversalConnectionPoolManager mgr, String poolName)
    throws UniversalConnectionPoolException {
    String[] existing = mgr.getConnectionPoolNames();

    return Arrays.contains(poolName, existing);
  }

  /**
   * Configurations are looked up by lowercased name, and a miss throws the does-not-exist
   * exception.
   */
  private static Configuration getConf(String name) {
    String loweredName = name.toLowerCase();
    Configuration conf = ConfigurationsProvider.INSTANCE.get(loweredName);

    if (conf == null) {
      throw doesNotExist(name);
    }

    return conf;
  }

  /**
   * A cached pool is returned without locking, and only a miss enters the synchronized overload.
   * The pool-name part selects the stored configuration, and any service part wraps it in
   * ServiceConfiguration.
   */
  private static PoolDataSource getPool(String poolIdentifier) {
    String loweredName = poolIdentifier.toLowerCase();
    PoolDataSource pds = POOLS.get(loweredName);

    if (pds == null) {
      String poolName = poolName(poolIdentifier);
      String serviceName = serviceName(poolIdentifier);
      Configuration conf = getConf(poolName);

      if (serviceName != null) {
        conf = new ServiceConfiguration(conf, serviceName);
      }
      pds = getPool(loweredName, conf);
    } else {
      LOG.fine("pool exists: " + poolIdentifier);
    }
    
    // POOLS keeps the unwrapped pool, so tracing is applied again on every call rather than
    // stored.
    if (invocations == null) {
      return pds;
    }
    
    return invocations.trace(pds, PoolDataSource.class);
  }

  /**
   * name is the lowercased identifier used as the POOLS key. Validation runs before createPool,
   * and its errors are thrown without building anything.
   */
  private static synchronized PoolDataSource getPool(String name, Configuration conf) {
    // Threads that asked for the same new pool together wait here; the first one creates it, and
    // the others find it.
    PoolDataSource pds = POOLS.get(name);
    if (pds != null) {
      return pds;
    }
    ValidatedConnection validated = new ValidatedConnection(conf);

    if (validated.isValid()) {
      pds = createPool(name, validated.conf());
      // Only this synchronized method adds to POOLS, and it has just found no entry for name.
      POOLS.putIfAbsent(name, pds);
    } else {
      throw badConfiguration(name, validated.errors());
    }

    return pds;
  }

  private static void listConfiguration(Configuration conf){
	  AssociativeArrays.dump(AssociativeArrays.sensitive(conf, PASSWORD_SUBSTITUTE, IS_PASSWORD), System.out);
  }
  
  /**
   * Static and shared by all pools. Null means no tracing.
   */
  private static Invocations invocations = null;
  private static final Selector<String> IS_PASSWORD = new IsPassword();
  private static final Log LOG = Log.get(DatabaseConfig.class);
  private static final String PASSWORD_SUBSTITUTE = "******";
  private static final PerThreadConnectionCache PER_THREAD_CACHE =
    new PerThreadConnectionCache(new DatabaseFactory());
  /**
   * Keyed by lowercased pool identifier. Entries are added only under getPool's lock but read
   * without it.
   */
  private static final ConcurrentMap<String, PoolDataSource> POOLS =
    new ConcurrentHashMap<String, PoolDataSource>();

  /**
   * Supplies connections to PER_THREAD_CACHE, and name is a pool identifier. A connection whose
   * statement cache size is zero is given a size of 100. SQL failures are logged and rethrown
   * wrapped in JDBCException.
   */
  private static final class DatabaseFactory implements PerThreadConnectionCache.ConnectionFactory {
    @Override
    public Connection apply(String name) {
      try {
        LOG.fine("Requesting Pool:" + name);
        OracleConnection c = (OracleConnection)getPool(name).getConnection();
		
        if (c.getStatementCacheSize() == 0) {
          c.setStatementCacheSize(100);
        }
        
        return c;
      } catch (SQLException ex) {
        LOG.severe("Could not get connection from pool:" + name + " error: " + ex.getMessage());
        LOG.severe(ex);
        throw JDBCException.wrap(ex);
      }
    }
  }
  /**
   * Marks keys for masking by a case-sensitive suffix: "db.password" matches and "db.Password"
   * does not.
   */
  private static class IsPassword implements Selector<String> {
    @Override
    public Boolean apply(String key) {
      return key.endsWith(".password");
    }
  }
  /**
   * Presents a stored configuration together with a given service name under
   * DatabaseConstants.DB_SERVICENAME, so one pool definition can give a separate pool for each
   * service. The values are combined again on every call.
   */
  private static class ServiceConfiguration extends ConfigurationBase {
    private final String serviceName;
    private final Configuration target;

    private ServiceConfiguration(Configuration conf, String serviceName) {
      this.target = conf;
      this.serviceName = serviceName;
    }

    @Override
    protected AssociativeArray<String, String> values() {
      return AssociativeArrays.merge(AssociativeArrays.asArray(new String[] {DatabaseConstants.DB_SERVICENAME, serviceName}),
        target);
    }
  }
}
