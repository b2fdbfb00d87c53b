package oracle.dbtools.common.query;

/**
 * Rows of one page, to be closed when done with.
 */
public interface Results extends ResultRowIterator, Paginated {
}
