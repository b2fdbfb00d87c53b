/*
 * Reads and rewrites the config.dir context parameter of a web.xml using XPath expressions bound
 * to the j2ee namespace under the prefix j. Reading selects the parameter value's text node and
 * returns it trimmed, or null when it is missing or empty. Writing parses the document and
 * replaces every child of the param-value element with one text node holding the new directory. It
 * then serializes the document to UTF-8 bytes through DOM Load and Save. Both directions wrap any
 * failure in IOException.
 */
package oracle.dbtools.common.config.cmds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.NamespaceContext;

import oracle.dbtools.common.cmds.CommandMessages;
import oracle.dbtools.common.util.NullOrEmpty;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

abstract class WebXml {

    private static final String NS = "http://java.sun.com/xml/ns/j2ee";
    private static final String NS_PREFIX = "j";


    static String getConfigDir(final String filePath, final InputStream content) throws IOException {

        try {
            final Node paramValue = XPaths.select(content, CONFIG_DIR_TEXT, Node.class);
            // A web.xml whose root lies outside this namespace also yields null, because every
            // step of the expression is namespace-qualified.
            if (paramValue == null) {
                return null;
            }
            final String text = paramValue.getNodeValue();
            if (NullOrEmpty.nullOrEmpty(text)) {
                return null;
            }
            return text.trim();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }


    static InputStream setConfigDir(final String filePath, final InputStream content, final String configDir) throws IOException {
        try {
            final Document doc = XPaths.parse(content);
            final Node paramValue = XPaths.select(doc, CONFIG_DIR_NODE, Node.class);
            // Unlike reading, a missing parameter is an error here, since this code only edits an
            // existing element and never inserts one.
            if (paramValue == null) {
                throw new IllegalStateException(CommandMessages.format("CONFIGDIRNOTFOUND", "<param-name>config.dir</param-name>", filePath));
            }

            // The next sibling is saved before each removal, because a removed DOM node no longer
            // links to its former siblings.
            for (Node child = paramValue.getFirstChild(); child != null; ) {
                Node sibling = child.getNextSibling();
                paramValue.removeChild(child);
                child = sibling;
            }
            paramValue.appendChild(doc.createTextNode(configDir));
            
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            
            // Serialize through DOM Level 3 Load and Save rather than a transformation
            final DOMImplementation domImplementation = doc.getImplementation();
            final DOMImplementationLS domImplementationLS =(DOMImplementationLS)domImplementation.getFeature("LS", "3.0");
            final LSSerializer lsSerializer = domImplementationLS.createLSSerializer();
            final DOMConfiguration domConfig = lsSerializer.getDomConfig();
            // Pretty printing is requested only when supported, which avoids the DOMException that
            // setParameter raises for an unsupported value.
            if (domConfig.canSetParameter("format-pretty-print", Boolean.TRUE)) {
                domConfig.setParameter("format-pretty-print", Boolean.TRUE);
            }
            final LSOutput lsOutput = domImplementationLS.createLSOutput();
            lsOutput.setEncoding("UTF-8");
            
            lsOutput.setByteStream(bytes);
            lsSerializer.write(doc, lsOutput);

            return new ByteArrayInputStream(bytes.toByteArray());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }


    private static final NamespaceContext NS_CONTEXT = NSContext.namespaceContext(NS_PREFIX, NS);
    /**
     * This expression selects the text node so getConfigDir can read its value directly, while
     * CONFIG_DIR_NODE selects the element itself so its children can be replaced.
     */
    private static final XPaths.Expression CONFIG_DIR_TEXT = XPaths.expression("/" + NS_PREFIX + ":web-app/" + NS_PREFIX + ":context-param[" + NS_PREFIX + ":param-name=\"config.dir\"]/" + NS_PREFIX + ":param-value/text()", NS_CONTEXT);
    private static final XPaths.Expression CONFIG_DIR_NODE = XPaths.expression("/" + NS_PREFIX + ":web-app/" + NS_PREFIX + ":context-param[" + NS_PREFIX + ":param-name=\"config.dir\"]/" + NS_PREFIX + ":param-value", NS_CONTEXT);
}
