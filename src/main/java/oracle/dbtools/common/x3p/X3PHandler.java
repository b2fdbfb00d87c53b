/*
 * The push side of the pipeline: readers, X3PEvent.replay and filters call these in document
 * order, and characters passes a range of an array.
 */
package oracle.dbtools.common.x3p;

import javax.xml.namespace.QName;

/**
 * Receives the events of an XML document.
 */
public interface X3PHandler {

	void startDocument() throws X3PException;

	void endDocument() throws X3PException;

	void startElement(QName name, X3PAttributes atts) throws X3PException;

	void endElement(QName name) throws X3PException;

	void characters(char[] ch, int start, int length) throws X3PException;
}
