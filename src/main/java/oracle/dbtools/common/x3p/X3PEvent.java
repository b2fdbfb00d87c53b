/*
 * Stores one document event as a kind with a name, attributes or text, and replay turns it back
 * into the matching X3PHandler call; Collector does the reverse, so filters can pass events
 * through handlers and the reader can queue them again.
 */
package oracle.dbtools.common.x3p;

import javax.xml.namespace.QName;

/**
 * One event of an XML document, that can be handed to a handler.
 */
public final class X3PEvent {

	enum Kind {
		START_DOCUMENT, END_DOCUMENT, START_ELEMENT, END_ELEMENT, CHARACTERS
	}

	X3PEvent(Kind kind, QName name, X3PAttributes atts, String text) {
		this.kind = kind;
		this.name = name;
		this.atts = atts;
		this.text = text;
	}

	public void replay(X3PHandler handler) throws X3PException {
		switch (kind) {
		case START_DOCUMENT:
			handler.startDocument();
			break;
		case END_DOCUMENT:
			handler.endDocument();
			break;
		case START_ELEMENT:
			handler.startElement(name, atts);
			break;
		case END_ELEMENT:
			handler.endElement(name);
			break;
		// The default branch serves CHARACTERS, the only kind created with text.
		default:
			handler.characters(text.toCharArray(), 0, text.length());
		}
	}

	/**
	 * Package-private and final, these are read directly by filters, readers and the writer.
	 */
	final Kind kind;
	final QName name;
	final X3PAttributes atts;
	final String text;

	/**
	 * Turns the events a handler receives back into events.
	 */
	abstract static class Collector implements X3PHandler {

		abstract void add(X3PEvent event) throws X3PException;

		@Override
		public void startDocument() throws X3PException {
			add(new X3PEvent(Kind.START_DOCUMENT, null, null, null));
		}

		@Override
		public void endDocument() throws X3PException {
			add(new X3PEvent(Kind.END_DOCUMENT, null, null, null));
		}

		@Override
		public void startElement(QName name, X3PAttributes atts) throws X3PException {
			add(new X3PEvent(Kind.START_ELEMENT, name, atts == null ? X3PAttributes.NONE : atts, null));
		}

		@Override
		public void endElement(QName name) throws X3PException {
			add(new X3PEvent(Kind.END_ELEMENT, name, null, null));
		}

		@Override
		public void characters(char[] ch, int start, int length) throws X3PException {
			// The range is copied into a new String, so the caller may reuse its array after this
			// returns.
			add(new X3PEvent(Kind.CHARACTERS, null, null, new String(ch, start, length)));
		}
	}
}
