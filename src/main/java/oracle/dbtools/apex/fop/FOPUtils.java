/*
 * Two steps that pass text between them: xml2fop applies an XSLT stylesheet and returns the result
 * as a string, which fop2pdf then feeds into FOP to write PDF to the caller's stream. Both build a
 * new TransformerFactory on each call and keep no state.
 */
package oracle.dbtools.apex.fop;

import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.xmlgraphics.util.MimeConstants;

/**
 * XML to XSL-FO with an XSLT stylesheet, and XSL-FO to PDF with Apache FOP.
 */
public class FOPUtils {

	/**
	 * The XSL-FO made by applying the stylesheet to the XML.
	 */
	public String xml2fop(String xml, String template) throws TransformerException {
		StringWriter fo = new StringWriter();
		// Stylesheet and input are both strings, not files; a malformed stylesheet fails here with
		// TransformerException.
		TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(template)))
				.transform(new StreamSource(new StringReader(xml)), new StreamResult(fo));
		return fo.toString();
	}

	/**
	 * Renders the XSL-FO as PDF onto the stream.
	 */
	public void fop2pdf(OutputStream out, String fo) throws Exception {
		// The current directory is the base URI against which FOP resolves relative references in
		// the XSL-FO.
		Fop fop = FopFactory.newInstance(new File(".").toURI()).newFop(MimeConstants.MIME_PDF, out);
		// A transformer with no stylesheet copies the XSL-FO unchanged as SAX events into FOP's
		// handler; the output stream is left open.
		TransformerFactory.newInstance().newTransformer().transform(new StreamSource(new StringReader(fo)), new SAXResult(fop.getDefaultHandler()));
	}
}
