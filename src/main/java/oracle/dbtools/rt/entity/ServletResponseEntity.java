/*
 * Entity whose content is written straight to an HttpServletResponse by respond rather than read
 * from a stream; body() yields null and close releases nothing, so subclasses supply only respond
 * and headers.
 */
package oracle.dbtools.rt.entity;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

public abstract class ServletResponseEntity implements Entity
{

  //---------------------------------------------------------------------
  // Overridden methods
  //---------------------------------------------------------------------
  @Override
  public void close() throws IOException
  {
    // not applicable
  }

  @Override
  public InputStream body() throws IOException
  {
    // not applicable
    return null;
  }

  public abstract void respond( HttpServletResponse response );

  @SuppressWarnings("javadoc")
  @Override
  public abstract EntityHeaders headers();
}
