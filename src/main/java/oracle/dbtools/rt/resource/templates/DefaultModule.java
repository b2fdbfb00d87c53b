package oracle.dbtools.rt.resource.templates;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.common.x3p.X3PFactory;
import oracle.dbtools.common.x3p.X3PFilterChain;
import oracle.dbtools.common.x3p.X3PReader;
import oracle.dbtools.common.x3p.X3PWriterOptions;
import oracle.dbtools.rt.web.WebException;

/**
 * Builds the default module with version 1 templates.
 * 
 *
 */
abstract class DefaultModule {
  /**
   * Creates an {@link InputStream} of {@code values} as a resource module
   * 
   * @param values
   * @return The content of the module
   */
  static InputStream toInputStream (Iterable<ResourceTemplate> values) {      
    Iterable<X3PReader> xml = null;
    try {
      xml = xml (values);
      X3PFilterChain chain = X3PFactory.chain (new InsertTemplates (xml));
      // The empty module element is the base document; the chain inserts every template's XML into
      // it, so the result is one module holding all version 1 templates.
      X3PReader r = chain.filter (X3PFactory.compose (X3PFactory.newReader (defaultModule ())));
      return X3PFactory.newStream (r, new X3PWriterOptions (false, false));
    } catch (IOException e) {
      // An IOException while building the stream becomes an internal WebException.
      throw WebException.internalError (e); 
    }
  }

  private static InputStream defaultModule () throws IOException {
    return StreamCopy.toInputStream ("<module xmlns=\"http://xmlns.oracle.com/apex/resource-template\" published=\"true\"/>" );
  }
  
  /**
   * Transforms each {@link ResourceTemplate} into a {@link X3PReader} over it's 
   * version 1 template XML content.
   *  
   * @param templates
   * @return The original content in an XML reader
   */
  private static Iterable<X3PReader> xml (Iterable<ResourceTemplate> templates) {
    // Each template's content gets its own reader; apply declares no checked exception, so an
    // IOException is rethrown as an internal error.
    return Iterables.transform (templates, new Transform<ResourceTemplate, X3PReader> () {
      public X3PReader apply (ResourceTemplate template) {
        try {
          return X3PFactory.newReader (template.content ());
        } catch (IOException e) {
          throw WebException.internalError (e); 
        }
      }
    });
  }
}
