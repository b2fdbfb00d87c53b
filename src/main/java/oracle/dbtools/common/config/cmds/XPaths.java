/*
 * Compiles XPath text against a namespace context into an opaque Expression, parses XML with
 * namespace awareness, and evaluates an Expression on a node as either a string or a single node.
 * Parsing with namespaces is what lets prefixed expressions match the elements they name.
 */
package oracle.dbtools.common.config.cmds;

import java.io.InputStream;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Namespace-aware DOM parsing and XPath selection.
 */
abstract class XPaths {

	static final class Expression {
		/**
		 * Private, so an Expression can only come from expression(), which always holds a compiled
		 * XPath.
		 */
		private Expression(XPathExpression compiled) {
			this.compiled = compiled;
		}

		private final XPathExpression compiled;
	}

	static Expression expression(String xpath, NamespaceContext namespaces) {
		try {
			javax.xml.xpath.XPath x = XPathFactory.newInstance().newXPath();
			x.setNamespaceContext(namespaces);
			return new Expression(x.compile(xpath));
		} catch (Exception e) {
			// Compilation errors become unchecked, with the XPath text as the message.
			throw new IllegalArgumentException(xpath, e);
		}
	}

	static Document parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(in);
	}

	static <T> T select(InputStream in, Expression expression, Class<T> type) throws Exception {
		return select(parse(in), expression, type);
	}

	/**
	 * The first node that the expression selects, or null.
	 */
	static <T> T select(Node node, Expression expression, Class<T> type) throws Exception {
		// Only String asks for a string result; any other type asks for a node, and cast then
		// throws ClassCastException unless the node fits, e.g. Element for an element.
		QName kind = type == String.class ? XPathConstants.STRING : XPathConstants.NODE;
		return type.cast(expression.compiled.evaluate(node, kind));
	}

	private XPaths() {
	}
}
