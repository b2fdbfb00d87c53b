/*
 * An immutable node with its child trees as an unmodifiable list that iteration walks in order;
 * TreeBuilder assembles trees through the package-private constructor.
 */
package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A node and the trees of its children, in order.
 */
public final class Tree<T> implements Iterable<Tree<T>> {

	Tree(T node, List<Tree<T>> children) {
		this.node = node;
		this.children = Collections.unmodifiableList(children);
	}

	public T node() {
		return node;
	}

	@Override
	public Iterator<Tree<T>> iterator() {
		return children.iterator();
	}

	private final T node;
	private final List<Tree<T>> children;
}
