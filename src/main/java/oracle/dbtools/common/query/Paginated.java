/*
 * Reports the offset and size that describe which page a set of rows is.
 */
package oracle.dbtools.common.query;

/**
 * The page that a set of rows is.
 */
public interface Paginated {

    long pageOffset();

    long pageSize();
}
