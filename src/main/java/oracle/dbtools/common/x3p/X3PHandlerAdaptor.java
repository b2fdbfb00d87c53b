/*
 * Implements every X3PHandler callback as a method that does nothing, so a subclass overrides only
 * the events it acts on and the rest are dropped.
 */
package oracle.dbtools.common.x3p;

import javax.xml.namespace.QName;

/**
 * An X3PHandler that ignores every event; subclasses take those they need.
 */
public class X3PHandlerAdaptor implements X3PHandler {

	@Override
	public void startDocument() throws X3PException {
	}

	@Override
	public void endDocument() throws X3PException {
	}

	@Override
	public void startElement(QName name, X3PAttributes atts) throws X3PException {
	}

	@Override
	public void endElement(QName name) throws X3PException {
	}

	@Override
	public void characters(char[] ch, int start, int length) throws X3PException {
	}
}
