package oracle.dbtools.common.util;

/**
 * A Transform that answers whether an item is selected.
 */
public interface Selector<T> extends Transform<T, Boolean> {
}
