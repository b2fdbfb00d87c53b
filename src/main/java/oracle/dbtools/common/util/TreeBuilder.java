/*
 * Keeps a stack of open frames, each the node with the list of its finished children; exit pops
 * the top, wraps it in a Tree and adds it to the parent frame, or makes it the root once the stack
 * is empty. For example enter(a).enter(b).exit().enter(c).exit().exit() yields a with children b
 * and c.
 */
package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Builds a tree depth first: enter a node, add its children the same way, exit it.
 */
public final class TreeBuilder<T> {

	public TreeBuilder<T> enter(T node) {
		open.push(new Object[] { node, new ArrayList<Tree<T>>() });
		return this;
	}

	public TreeBuilder<T> exit() {
		Object[] top = open.pop();
		Tree<T> tree = new Tree<T>((T) top[0], (List<Tree<T>>) top[1]);
		if (open.isEmpty()) {
			root = tree;
		} else {
			((List<Tree<T>>) open.peek()[1]).add(tree);
		}
		return this;
	}

	/**
	 * @throws IllegalStateException when a node is not exited, or no node was entered.
	 */
	public Tree<T> build() {
		if (root == null || !open.isEmpty()) {
			throw new IllegalStateException("The tree is not complete");
		}
		return root;
	}

	private final LinkedList<Object[]> open = new LinkedList<Object[]>();
	private Tree<T> root;
}
