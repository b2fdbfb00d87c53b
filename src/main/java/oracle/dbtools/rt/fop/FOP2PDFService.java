/*
 * Serves POST requests on "_/fop2pdf" that turn an XML document and a template into a PDF, but
 * only when the "misc.enableOldFOP" setting is true. activate reads that setting once, and post
 * answers not found while it is off. post reads the "template" and "xml" form fields and returns
 * an entity, and the transform runs only when respond writes the response. A missing field gives
 * bad request. A failed transform is logged and gives service unavailable.
 */
package oracle.dbtools.rt.fop;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.apex.fop.FOPUtils;
import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.MissingFormFieldException;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.entity.ServletResponseEntity;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.WebException;

@Service(provides = ResourceDispatcher.class)
public class FOP2PDFService extends RequestHandler {

  private static final Log LOG = Log.get(FOP2PDFService.class);
  /**
   * The handler is bound to this path for POST only, so only that method reaches post.
   */
  private static final RequestHandlerMetaData META_DATA = metadata("_/fop2pdf", HttpMethod.POST).build();

  private static final String MIME_TYPE = "application/pdf";

  /**
   * Stays false until activate runs, so a request handled before activation is treated as
   * disabled.
   */
  private boolean isActivated=false;

  
  @Override protected void activate() throws Exception {
	  // Boolean.parseBoolean accepts only "true" in any case, so an absent, misspelled or other
	  // value leaves the service off.
	  isActivated=Boolean.parseBoolean(GlobalConfiguration.globalConfiguration().get("misc.enableOldFOP", "false"));
  }
  public FOP2PDFService() {
    super(META_DATA);
  }

  @Override protected Entity post(RequestEntity request) 
  throws IOException {
	System.out.println("Posted PDF");
    try {
    	// WebException is not a MissingFormFieldException, so this not-found passes the catch
    	// below untouched.
    	if(!isActivated){
    		throw WebException.notFound();
    	}
      FormFields fields = Requests.formFields(request);
      String template = fields.getRequiredField("template");
      String xml = fields.getRequiredField("xml");
      // Only the two strings are captured here; no XML or template is parsed until respond runs.
      return new PDFEntity(xml,template);
    } catch (MissingFormFieldException e) {
      throw WebException.badRequest(e);
    }
  }
  private static class PDFEntity extends ServletResponseEntity {

	    private final String _template;
		private final String _xml;

	    public PDFEntity(String xml, String template) {
	      _xml = xml;
	      _template = template;
	    }
	    @Override
	    public EntityHeaders headers() {
	      return Entities.headers().build();
	    }
	    @Override public void respond(HttpServletResponse response) {
	      // The content type is set before any bytes are written, because headers cannot change
	      // once the stream is in use.
	      response.setContentType(MIME_TYPE);
	      FOPUtils fopUtil = new FOPUtils();
	      try {
			// Two steps: xml2fop applies the template to the XML to get an FO string, then fop2pdf
			// renders that string onto the response stream.
			String fo = fopUtil.xml2fop(_xml, _template);
			fopUtil.fop2pdf(response.getOutputStream(),fo);
		} catch (Exception e) {
			LOG.severe("FOP 2 PDF FAILED: "+e.getLocalizedMessage());
			// Any failure in either step, including a bad template or bad XML, reaches the client
			// as service unavailable; only the exception message is logged.
			throw WebException.serviceUnavailable();
		} 

	    }

	  }
}
