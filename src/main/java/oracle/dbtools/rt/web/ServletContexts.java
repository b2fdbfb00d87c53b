/*
 * Derives the application's mount name from a servlet context: on servlet 2.5 or later it calls
 * getContextPath through reflection, otherwise it takes the name of the directory that holds the
 * real path, and if no real path is available it falls back to the product abbreviation.
 */
package oracle.dbtools.rt.web;

import java.io.File;
import java.lang.reflect.Method;

import javax.servlet.ServletContext;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.app.Version;

abstract class ServletContexts {

  static String getContextPath(ServletContext ctx) {
    // Reflection is used only for 2.5 and later; any failure there is wrapped as unrecoverable
    // rather than falling through to the real-path logic.
    if ( ctx.getMajorVersion() > 2 || (ctx.getMajorVersion() == 2 && ctx.getMinorVersion() >= 5)) {
      try {
        Method m = ctx.getClass().getMethod("getContextPath");
        if (m != null ) {
          return (String)m.invoke(ctx);
        }
      }  catch (Exception e) {
        throw UnrecoverableException.unrecoverable(e);
      }
    }
    String realPath = null;
    try {
      realPath = ctx.getRealPath(".");
    } catch (Exception e) {
      
    }
    if ((realPath == null) || realPath.isEmpty()) {
      try {
        realPath = ctx.getRealPath("/");
      } catch (Exception e) {
        
      }
    }
    
    String mountPoint = "";
    
    if (realPath != null && realPath.length() > 0) {
      // Example with "/" as separator: "/srv/apps/ords/." is cut at its last separator to
      // "/srv/apps/ords", and the part after the remaining last separator gives "ords".
      mountPoint = realPath.substring(0, realPath.lastIndexOf(File.separator));
      mountPoint = mountPoint.substring(mountPoint.lastIndexOf(File.separator) + 1);      
    } else {
      mountPoint = Version.INSTANCE.getProductAbbreviation();
    }
    return mountPoint;
    
    
  }
  
}
