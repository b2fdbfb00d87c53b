/*
 * Turns a single advance callback into hasNext and next, fetching at most one item ahead.
 */
package oracle.dbtools.common.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An Iterator over the items that advance computes one at a time. By default a null from advance
 * ends the iteration; an iterator whose items may be null ends it by returning eos().
 */
public abstract class AbstractIterator<T> implements Iterator<T> {

	protected AbstractIterator() {
		this(true);
	}

	/**
	 * @param nullEnds whether a null from advance ends the iteration.
	 */
	protected AbstractIterator(boolean nullEnds) {
		this.nullEnds = nullEnds;
	}

	/**
	 * The next item, or the end.
	 */
	protected abstract T advance();

	/**
	 * Marks the end; advance returns what this returns.
	 */
	protected T eos() {
		ended = true;
		return null;
	}

	@Override
	public boolean hasNext() {
		// The fetched flag makes repeated hasNext calls advance only once; after the end, advance
		// is never called again.
		if (!fetched && !ended) {
			next = advance();
			fetched = true;
			if (next == null && nullEnds) {
				ended = true;
			}
		}
		return !ended;
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// Clearing fetched makes the next hasNext advance, and clearing next drops the reference.
		// If advance yields "a" and then null, hasNext is true, next is "a", and then hasNext is
		// false.
		fetched = false;
		T item = next;
		next = null;
		return item;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	private final boolean nullEnds;
	private boolean fetched;
	private boolean ended;
	private T next;
}
