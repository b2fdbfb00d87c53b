/*
 * Builds a NamespaceContext for XPath that knows exactly one prefix and URI pair, captured from
 * the arguments.
 */
package oracle.dbtools.common.config.cmds;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * A NamespaceContext that binds one prefix.
 */
abstract class NSContext {

	static NamespaceContext namespaceContext(final String prefix, final String uri) {
		return new NamespaceContext() {
			@Override
			public String getNamespaceURI(String p) {
				// Any other prefix, the empty default prefix included, answers NULL_NS_URI.
				return prefix.equals(p) ? uri : XMLConstants.NULL_NS_URI;
			}

			@Override
			public String getPrefix(String u) {
				// Reverse lookup; null when the URI is not the bound one.
				return uri.equals(u) ? prefix : null;
			}

			@Override
			public Iterator<String> getPrefixes(String u) {
				// At most one prefix is ever returned.
				return uri.equals(u) ? Collections.singleton(prefix).iterator() : Collections.<String>emptyIterator();
			}
		};
	}

	private NSContext() {
	}
}
