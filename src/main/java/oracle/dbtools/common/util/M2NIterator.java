package oracle.dbtools.common.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Turns each item of a source iterator into none, one or many outputs. Source items are pulled
 * lazily, until process has queued an output or the source is exhausted.
 */
public abstract class M2NIterator<I, O> implements Iterator<O> {

	protected M2NIterator(Iterator<I> source) {
		this.source = source;
	}

	@Override
	public boolean hasNext() {
		// A loop because process may queue nothing for an item; all outputs of one source item are
		// handed out before the next item is pulled.
		while (queue.isEmpty() && source.hasNext()) {
			process(source.next());
		}
		return !queue.isEmpty();
	}

	@Override
	public O next() {
		// Calls hasNext itself, so next works without a prior hasNext.
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return queue.removeFirst();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	protected abstract void process(I item);

	/**
	 * Called by process; outputs come out in the order added.
	 */
	protected void add(O output) {
		queue.add(output);
	}

	private final Iterator<I> source;
	private final LinkedList<O> queue = new LinkedList<O>();
}
