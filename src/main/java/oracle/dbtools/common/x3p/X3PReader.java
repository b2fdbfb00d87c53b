/*
 * Pulls events one at a time through the package-private nextEvent, which returns null at the end;
 * next pushes each one to the handler set with setHandler. Parsed makes events from a StAX stream,
 * Events plays back a list, Filtered runs a source's events through filters into a queue, and
 * Composed joins several readers into one document. close only releases what the subclass holds.
 */
package oracle.dbtools.common.x3p;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.dbtools.common.util.Closeables;

/**
 * Reads the events of an XML document one at a time and hands each to its handler.
 */
public abstract class X3PReader implements Closeable {

	public void setHandler(X3PHandler handler) {
		this.handler = handler;
	}

	/**
	 * Hands the next event to the handler; false at the end of the document.
	 */
	public boolean next() throws X3PException {
		X3PEvent event = nextEvent();
		if (event == null) {
			return false;
		}
		// Without a handler the event is still consumed, so next just skips it.
		if (handler != null) {
			event.replay(handler);
		}
		return true;
	}

	@Override
	public void close() throws IOException {
	}

	/**
	 * Null at the end of the document.
	 */
	abstract X3PEvent nextEvent() throws X3PException;

	/**
	 * Hands the rest of the events, less those of the document itself, to the handler.
	 */
	void replayContent(X3PHandler target) throws X3PException {
		// Reads to the end of this reader; MatchFilter uses it to insert another document's
		// elements without its document events.
		for (X3PEvent event = nextEvent(); event != null; event = nextEvent()) {
			if (event.kind != X3PEvent.Kind.START_DOCUMENT && event.kind != X3PEvent.Kind.END_DOCUMENT) {
				event.replay(target);
			}
		}
	}

	private X3PHandler handler;

	/**
	 * Events held in memory.
	 */
	static final class Events extends X3PReader {
		Events(List<X3PEvent> events) {
			// The iterator is taken once, so the events play a single time.
			this.events = events.iterator();
		}

		@Override
		X3PEvent nextEvent() {
			return events.hasNext() ? events.next() : null;
		}

		private final Iterator<X3PEvent> events;
	}

	/**
	 * The events of an XML stream.
	 */
	static final class Parsed extends X3PReader {
		Parsed(InputStream in) throws X3PException {
			try {
				XMLInputFactory factory = XMLInputFactory.newInstance();
				// Coalescing merges adjacent text and CDATA into one event, and DTD processing is
				// turned off.
				factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
				factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
				this.in = in;
				this.xml = factory.createXMLStreamReader(in);
			} catch (XMLStreamException e) {
				throw new X3PException(e);
			}
		}

		@Override
		X3PEvent nextEvent() throws X3PException {
			try {
				if (!started) {
					started = true;
					// The first call makes START_DOCUMENT itself, leaving the parser where it
					// stands; the loop then advances it.
					return new X3PEvent(X3PEvent.Kind.START_DOCUMENT, null, null, null);
				}
				while (!ended && xml.hasNext()) {
					switch (xml.next()) {
					case XMLStreamConstants.START_ELEMENT:
						Map<String, String> atts = new LinkedHashMap<String, String>();
						for (int i = 0; i < xml.getAttributeCount(); i++) {
							// Only local names are kept, so attributes sharing a local name in
							// different namespaces keep the last value; StAX reports namespace
							// declarations apart, so they are not among these.
							atts.put(xml.getAttributeLocalName(i), xml.getAttributeValue(i));
						}
						return new X3PEvent(X3PEvent.Kind.START_ELEMENT, xml.getName(), new X3PAttributes(atts), null);
					case XMLStreamConstants.END_ELEMENT:
						return new X3PEvent(X3PEvent.Kind.END_ELEMENT, xml.getName(), null, null);
					case XMLStreamConstants.CHARACTERS:
					case XMLStreamConstants.CDATA:
					case XMLStreamConstants.SPACE:
						return new X3PEvent(X3PEvent.Kind.CHARACTERS, null, null, xml.getText());
					case XMLStreamConstants.END_DOCUMENT:
						ended = true;
						return new X3PEvent(X3PEvent.Kind.END_DOCUMENT, null, null, null);
					default:
						// Comments, processing instructions and other kinds are skipped by looping
						// again.
						break;
					}
				}
				// If hasNext turns false before an END_DOCUMENT event was seen, one is made here
				// once; later calls return null.
				if (!ended) {
					ended = true;
					return new X3PEvent(X3PEvent.Kind.END_DOCUMENT, null, null, null);
				}
				return null;
			} catch (XMLStreamException e) {
				throw new X3PException(e);
			}
		}

		@Override
		public void close() throws IOException {
			try {
				xml.close();
			} catch (XMLStreamException e) {
				throw new X3PException(e);
			} finally {
				// Reached even when closing the parser throws, and needed since
				// XMLStreamReader.close does not close the stream it reads.
				Closeables.close(in);
			}
		}

		private final InputStream in;
		private final XMLStreamReader xml;
		private boolean started;
		private boolean ended;
	}

	/**
	 * The events of a source as filters leave them.
	 */
	static final class Filtered extends X3PReader {
		Filtered(X3PReader source, X3PFilter[] filters) {
			this.source = source;
			this.filters = filters;
		}

		@Override
		X3PEvent nextEvent() throws X3PException {
			// A filter may drop an event, leaving the queue empty so the loop pulls another, or
			// add several, which later calls return one at a time without touching the source.
			while (queue.isEmpty()) {
				X3PEvent event = source.nextEvent();
				if (event == null) {
					return null;
				}
				stage(0).add(event);
			}
			return queue.removeFirst();
		}

		@Override
		public void close() throws IOException {
			source.close();
		}

		/**
		 * The handler that takes events into filter number index, or into the queue after the
		 * last filter.
		 */
		private X3PEvent.Collector stage(final int index) {
			// Each stage hands filter index a handler for stage index + 1; with no filters stage 0
			// goes straight to the queue.
			return new X3PEvent.Collector() {
				@Override
				void add(X3PEvent event) throws X3PException {
					if (index == filters.length) {
						queue.add(event);
					} else {
						filters[index].filter(event, stage(index + 1));
					}
				}
			};
		}

		private final X3PReader source;
		private final X3PFilter[] filters;
		private final LinkedList<X3PEvent> queue = new LinkedList<X3PEvent>();
	}

	/**
	 * One document holding the elements of several.
	 */
	static final class Composed extends X3PReader {
		Composed(X3PReader[] readers) {
			this.readers = readers;
		}

		@Override
		X3PEvent nextEvent() throws X3PException {
			// index is -1 before the start, then the current reader, then readers.length while
			// END_DOCUMENT is still due, and above that once done; no readers gives just
			// START_DOCUMENT and END_DOCUMENT.
			if (index == -1) {
				index = 0;
				return new X3PEvent(X3PEvent.Kind.START_DOCUMENT, null, null, null);
			}
			while (index < readers.length) {
				X3PEvent event = readers[index].nextEvent();
				if (event == null) {
					// A finished reader is left open; close closes them all.
					index++;
				} else if (event.kind != X3PEvent.Kind.START_DOCUMENT && event.kind != X3PEvent.Kind.END_DOCUMENT) {
					return event;
				}
			}
			if (index == readers.length) {
				index++;
				return new X3PEvent(X3PEvent.Kind.END_DOCUMENT, null, null, null);
			}
			return null;
		}

		@Override
		public void close() throws IOException {
			Closeables.close((Object[]) readers);
		}

		private final X3PReader[] readers;
		private int index = -1;
	}

}
