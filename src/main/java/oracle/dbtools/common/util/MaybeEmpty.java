/*
 * Lets a value report emptiness directly, which NullOrEmpty uses instead of starting an iteration
 * over it.
 */
package oracle.dbtools.common.util;

/**
 * Something that can tell whether it holds anything.
 */
public interface MaybeEmpty {
	boolean isEmpty();
}
