/*
 * Deregisters, when the web application stops, every JDBC driver whose class came from this
 * class's own loader, so that DriverManager holds no reference to that loader.
 */
package oracle.dbtools.rt.web;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;

import oracle.dbtools.common.util.Log;

/**
 * Lets the class loader of the web application go when it stops: the JDBC drivers that it
 * registered are deregistered.
 */
abstract class PermGenLeaks
{
  static void setup()
  {
  }

  static void teardown()
  {
    ClassLoader loader = PermGenLeaks.class.getClassLoader();
    for( Driver driver : Collections.list( DriverManager.getDrivers() ) )
    {
      // Drivers loaded by other loaders, such as the container's, stay registered.
      if( driver.getClass().getClassLoader() == loader )
      {
        try
        {
          DriverManager.deregisterDriver( driver );
        }
        catch( SQLException e )
        {
          // A failed deregistration is only logged at fine level, and the loop goes on to the next
          // driver.
          LOG.fine( e );
        }
      }
    }
  }

  private PermGenLeaks()
  {
  }

  private static final Log LOG = Log.get( PermGenLeaks.class );
}
