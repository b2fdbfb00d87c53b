/*
 * A one-method function type; Selector and TransformCache build on it.
 */
package oracle.dbtools.common.util;

/**
 * Turns an input value into an output value.
 */
public interface Transform<I, O> {
	O apply(I input);
}
