/*
 * Records X3PEvent objects in a list while a stack of open names lets a checked builder reject
 * mismatched end tags; build copies the list into a new in-memory reader, so later calls do not
 * change readers already built and each build starts from the first event. Nothing checks that
 * elements are closed or that document events are present.
 */
package oracle.dbtools.common.x3p;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Builds an XML document in memory, event by event. A checked builder refuses an end tag that
 * does not close the open element.
 */
public final class X3PBuilder {

	public static X3PBuilder builder(boolean checked) {
		return new X3PBuilder(checked);
	}

	public static AttributeBuilder attributes() {
		return new AttributeBuilder();
	}

	public X3PBuilder startDocument() {
		return add(X3PEvent.Kind.START_DOCUMENT, null, null, null);
	}

	public X3PBuilder endDocument() {
		return add(X3PEvent.Kind.END_DOCUMENT, null, null, null);
	}

	public X3PBuilder startElement(QName name) {
		return startElement(name, null);
	}

	public X3PBuilder startElement(QName name, X3PAttributes atts) {
		open.add(name);
		// Null attributes become NONE so that writers can iterate them without a null check.
		return add(X3PEvent.Kind.START_ELEMENT, name, atts == null ? X3PAttributes.NONE : atts, null);
	}

	public X3PBuilder endElement(QName name) {
		// Unchecked, a mismatched end tag still pops the last open name, and one with nothing open
		// just records the event.
		if (checked && (open.isEmpty() || !open.getLast().equals(name))) {
			throw new IllegalStateException("not open: " + name);
		}
		if (!open.isEmpty()) {
			open.removeLast();
		}
		return add(X3PEvent.Kind.END_ELEMENT, name, null, null);
	}

	public X3PBuilder element(QName name) {
		return element(name, null);
	}

	public X3PBuilder element(QName name, X3PAttributes atts) {
		return element(name, atts, null);
	}

	/**
	 * An element holding text, or nothing when the text is null.
	 */
	public X3PBuilder element(QName name, X3PAttributes atts, String text) {
		startElement(name, atts);
		// Without text the start and end tags are adjacent, which newStream writes as one empty
		// element.
		if (text != null) {
			add(X3PEvent.Kind.CHARACTERS, null, null, text);
		}
		return endElement(name);
	}

	/**
	 * A reader of the events added so far.
	 */
	public X3PReader build() {
		return new X3PReader.Events(new ArrayList<X3PEvent>(events));
	}

	private X3PBuilder add(X3PEvent.Kind kind, QName name, X3PAttributes atts, String text) {
		events.add(new X3PEvent(kind, name, atts, text));
		return this;
	}

	private X3PBuilder(boolean checked) {
		this.checked = checked;
	}

	private final boolean checked;
	private final List<X3PEvent> events = new ArrayList<X3PEvent>();
	private final LinkedList<QName> open = new LinkedList<QName>();

	/**
	 * Collects attributes in the order they are given.
	 */
	public static final class AttributeBuilder {

		public AttributeBuilder attribute(String name, String value) {
			// A repeated name takes the new value but keeps its first position; build copies the
			// map, so the builder may go on.
			values.put(name, value);
			return this;
		}

		public X3PAttributes build() {
			return X3PAttributes.of(values);
		}

		private final Map<String, String> values = new LinkedHashMap<String, String>();
	}
}
