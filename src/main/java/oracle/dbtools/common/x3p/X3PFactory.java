/*
 * Creates parsed, filtered and composed readers, and turns a reader into UTF-8 XML bytes.
 * newStream first reads every event into a list and closes the reader, then writes the list with a
 * StAX XMLStreamWriter into memory, looking one event ahead to spot empty elements and keeping a
 * stack of element namespaces to decide where default namespace declarations go.
 */
package oracle.dbtools.common.x3p;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Makes XML readers, pipelines and streams.
 */
public abstract class X3PFactory {

	/**
	 * Reads the stream, through the filters in order.
	 */
	public static X3PReader newReader(InputStream in, X3PFilter... filters) throws IOException {
		X3PReader reader = new X3PReader.Parsed(in);
		return filters.length == 0 ? reader : chain(filters).filter(reader);
	}

	public static X3PFilterChain chain(X3PFilter... filters) {
		return new X3PFilterChain(filters);
	}

	/**
	 * One document with the elements of each reader in turn.
	 */
	public static X3PReader compose(X3PReader... readers) {
		return new X3PReader.Composed(readers);
	}

	/**
	 * The document of the reader, written as UTF-8 XML; reads it to its end and closes it. An
	 * element with nothing in it is written as an empty element.
	 */
	public static InputStream newStream(X3PReader reader, X3PWriterOptions options) throws IOException {
		List<X3PEvent> events = new ArrayList<X3PEvent>();
		try {
			for (X3PEvent event = reader.nextEvent(); event != null; event = reader.nextEvent()) {
				// With indent, whitespace-only text is dropped so the writer's own indentation
				// replaces it; other text is kept as it is.
				if (event.kind != X3PEvent.Kind.CHARACTERS || !options.indent || event.text.trim().length() > 0) {
					events.add(event);
				}
			}
		} finally {
			reader.close();
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(bytes, "UTF-8");
			LinkedList<String> namespaces = new LinkedList<String>();
			boolean children = false;
			for (int i = 0; i < events.size(); i++) {
				X3PEvent event = events.get(i);
				switch (event.kind) {
				case START_DOCUMENT:
					if (options.declaration) {
						xml.writeStartDocument("UTF-8", "1.0");
					}
					break;
				case START_ELEMENT:
					// The root at index 1, right after START_DOCUMENT, gets no leading new line
					// unless a declaration was written before it.
					indent(xml, options, namespaces.size(), i > 1 || options.declaration);
					String namespace = event.name.getNamespaceURI();
					boolean empty = i + 1 < events.size() && events.get(i + 1).kind == X3PEvent.Kind.END_ELEMENT;
					if (empty) {
						xml.writeEmptyElement("", event.name.getLocalPart(), namespace);
						// Skips the end tag already covered by the empty element, which also never
						// pushes a namespace for it to pop.
						i++;
					} else {
						xml.writeStartElement("", event.name.getLocalPart(), namespace);
					}
					// A default declaration is written only when the namespace differs from the
					// enclosing element's, or from no namespace at the root, so a child in its
					// parent's namespace declares nothing.
					if (!namespace.equals(namespaces.isEmpty() ? XMLConstants.NULL_NS_URI : namespaces.getLast())) {
						xml.writeDefaultNamespace(namespace);
					}
					for (Map.Entry<String, String> att : event.atts.values().entrySet()) {
						xml.writeAttribute(att.getKey(), att.getValue());
					}
					if (!empty) {
						namespaces.add(namespace);
					}
					children = empty;
					break;
				case END_ELEMENT:
					namespaces.removeLast();
					// children is true when the last thing written was an element, so <a><b/></a>
					// puts its end tag on a new indented line while <a>text</a> closes on the same
					// line.
					if (children) {
						indent(xml, options, namespaces.size(), true);
					}
					xml.writeEndElement();
					children = true;
					break;
				case CHARACTERS:
					xml.writeCharacters(event.text);
					children = false;
					break;
				default:
					// The default branch is END_DOCUMENT: a final new line, then the end of the
					// document.
					indent(xml, options, 0, true);
					xml.writeEndDocument();
				}
			}
			xml.close();
		} catch (XMLStreamException e) {
			throw new X3PException(e);
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	/**
	 * A new line, indented to the depth, when the options say so.
	 */
	private static void indent(XMLStreamWriter xml, X3PWriterOptions options, int depth, boolean newLine) throws XMLStreamException {
		if (options.indent) {
			// Depth 2 gives a new line and four spaces; without newLine only the spaces are
			// written.
			StringBuilder b = new StringBuilder(newLine ? "\n" : "");
			for (int i = 0; i < depth; i++) {
				b.append("  ");
			}
			xml.writeCharacters(b.toString());
		}
	}

	private X3PFactory() {
	}
}
