/*
 * For every selected element, queues each reader from content on the Mutator, and MatchFilter then
 * replays their elements after the start tag in that order; replaying reads each reader to its
 * end.
 */
package oracle.dbtools.common.x3p;

import oracle.dbtools.common.util.Selector;

/**
 * Inserts the content of readers right after the start tag of each selected element.
 */
public class InsertAfter extends MatchFilter {

	public InsertAfter(Selector<X3PPath> selector, Iterable<X3PReader> content) {
		super(selector);
		this.content = content;
	}

	@Override
	protected void startElement(X3PPath path, X3PAttributes atts, Mutator mutator) {
		for (X3PReader reader : content) {
			mutator.insert(reader);
		}
	}

	private final Iterable<X3PReader> content;
}
