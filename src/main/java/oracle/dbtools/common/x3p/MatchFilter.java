/*
 * Passes every event to next unchanged while keeping a stack of the open element names; after
 * replaying a start tag it pushes the name, tests the full path with the selector, and if it is
 * selected lets startElement queue readers whose content goes to next right after that start tag.
 * The stack lives in the filter, so one instance follows one event stream.
 */
package oracle.dbtools.common.x3p;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import oracle.dbtools.common.util.Selector;

/**
 * Hands every event on, and calls startElement for each element whose path the selector selects;
 * the Mutator given there inserts content after that element's start tag.
 */
public abstract class MatchFilter implements X3PFilter {

	protected MatchFilter(Selector<X3PPath> selector) {
		this.selector = selector;
	}

	@Override
	public void filter(X3PEvent event, X3PHandler next) throws X3PException {
		if (event.kind == X3PEvent.Kind.END_ELEMENT && !path.isEmpty()) {
			path.remove(path.size() - 1);
		}
		event.replay(next);
		if (event.kind == X3PEvent.Kind.START_ELEMENT) {
			path.add(event.name);
			X3PPath current = X3PPath.path(path.toArray(new QName[path.size()]));
			if (Boolean.TRUE.equals(selector.apply(current))) {
				Mutator mutator = new Mutator();
				startElement(current, event.atts, mutator);
				for (X3PReader content : mutator.inserted) {
					// Inserted events go straight to next, so this filter neither tracks nor
					// selects the elements they contain.
					content.replayContent(next);
				}
			}
		}
	}

	/**
	 * Called for each selected element.
	 */
	protected void startElement(X3PPath path, X3PAttributes atts, Mutator mutator) throws X3PException {
	}

	/**
	 * Changes the document at the selected element.
	 */
	public static final class Mutator {

		/**
		 * The elements of the content, without its document events, come right after the start
		 * tag.
		 */
		public void insert(X3PReader content) {
			inserted.add(content);
		}

		private final List<X3PReader> inserted = new ArrayList<X3PReader>();
	}

	private final Selector<X3PPath> selector;
	private final List<QName> path = new ArrayList<QName>();
}
