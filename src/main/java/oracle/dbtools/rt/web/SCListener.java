/*
 * Servlet context listener that starts the runtime's subsystems when the web application starts
 * and stops them when it is destroyed. Startup runs once per instance, guarded by a flag: first
 * leak tracking and the connection cache, then the configuration folder, configurations and
 * service locator, then connections, cache, security, the force-secure handler, extension
 * processors and version info, and finally a startup message is logged. Shutdown tears down a
 * subset in roughly reverse order. Both phases end by releasing the thread-level connection cache
 * state and reporting tracked leaks in a finally block.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.dbtools.apex.Connections;
import oracle.dbtools.apex.cache.CacheManager;
import oracle.dbtools.apex.hooks.ProcessorRegistry;
import oracle.dbtools.apex.security.Security;
import oracle.dbtools.common.app.Version;
import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.config.db.DatabaseConfig;
import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.ResourceTracker;
import oracle.dbtools.common.util.Text;

public class SCListener implements ServletContextListener
{

  /**
   * Does nothing unless contextInitialized ran on this instance. A RuntimeException from the
   * teardown steps is logged and rethrown, so the connection cache, tracker and PermGenLeaks
   * teardowns after the try run only when those steps complete without an exception.
   */
  public void contextDestroyed( ServletContextEvent evt )
  {
    if (initialized) {
      ResourceTracker.reset();
      try {
        ForceSecure.instance().teardown(ConfigurationsProvider.INSTANCE);
        ServiceLocator.teardown();
        ConfigurationsProvider.INSTANCE.teardown();
        ConfigurationFolder.INSTANCE.teardown();
      } catch (RuntimeException e) {
        LOG.warning(e);
        throw e;
      } finally {
        // Runs even when a teardown step throws, so the thread-level cache state is released and
        // leaks are reported before the exception propagates.
        DatabaseConfig.connectionCache().teardownThread();
        ResourceTracker.dumpAndClearLeaks();
      }
      DatabaseConfig.connectionCache().teardown();
      ResourceTracker.teardown();
      PermGenLeaks.teardown();
    }
  }


  /**
   * Synchronized together with the flag so that repeated or concurrent calls perform setup once;
   * the flag is set before any step, so a failure partway still leaves it true and a later call
   * does nothing.
   */
  public synchronized void contextInitialized( ServletContextEvent evt )
  {
    if (!initialized) {
      initialized = true;

      // Runs before the try so that leak tracking and the connection cache exist for every later
      // step; setupThread here is paired with teardownThread in the finally below.
      PermGenLeaks.setup();
      ResourceTracker.setup();
      ResourceTracker.reset();
      DatabaseConfig.connectionCache().setup();
      DatabaseConfig.connectionCache().setupThread();
      
      ServletContext ctx = evt.getServletContext();
      try {
        // The folder is resolved from the context path and the optional "config.dir" init
        // parameter before it is logged and before the configurations provider is set up.
        ConfigurationFolder.INSTANCE.setup(ServletContexts.getContextPath(ctx), ctx.getInitParameter("config.dir"));
        ConfigurationFolder.INSTANCE.logConfigFolder();
        ConfigurationsProvider.INSTANCE.setup();
        // Services are looked up through the calling thread's context class loader and activated
        // right after setup.
        ServiceLocator.setup(Thread.currentThread().getContextClassLoader());
        ServiceLocator.activateImmediates();

        // On a standalone Grizzly server the transport is not verified
        if (isStandaloneServer(ctx)) {
          Requests.verifyTransport(false);
        }
        
        Connections.setup();
        CacheManager.setup();
        Security.setup();
        ForceSecure.instance().setup(ConfigurationsProvider.INSTANCE);
        // The "apex.extensions" value is split with Text.commaDelimited, so for example "a,b"
        // registers two entries; when the key is absent no processors are registered.
        String exts = GlobalConfiguration.globalConfiguration().get("apex.extensions");
        if (exts != null) {
          ProcessorRegistry.register(Text.commaDelimited(exts));
        }
        
        // Version must be set up with the server info before the product name and version are read
        // for the message.
        String serverInfo = ctx.getServerInfo();
        Version.INSTANCE.setup(serverInfo);
        StringBuilder msg = new StringBuilder();
        String productName = Version.INSTANCE.getProductName();
        msg.append(productName).append(" initialized\n");
        msg.append(productName).append(" version : ").append(Version.INSTANCE.getVersion()).append("\n");
        msg.append(productName).append(" server info: ").append(serverInfo).append("\n");
  
        // When INFO is disabled the startup summary is still written via the console.
        if (LOG.isLoggable(Log.INFO)) {
          LOG.info( msg.toString() );
        } else {
          LOG.console( msg.toString() );
        }
      } catch (IOException e) {
        LOG.severe( e );
        throw new RuntimeException(e);
      } catch (RuntimeException e) {
        LOG.severe( e );
        throw e;
      } finally {
        DatabaseConfig.connectionCache().teardownThread();
        ResourceTracker.dumpAndClearLeaks();
      }
    }
  }
  
  /**
   * Case-sensitive substring test on the container's server info string.
   */
  private boolean isStandaloneServer(ServletContext ctx)
  {
    String serverInfo = ctx.getServerInfo();
    return serverInfo.contains("Grizzly");
  }


  /**
   * Set once on the first contextInitialized call and never cleared in this class.
   */
  private boolean initialized = false;
  
  private static final Log LOG = Log.get(SCListener.class);

}
