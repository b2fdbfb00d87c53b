package oracle.dbtools.common.query;

import java.io.Closeable;
import java.util.Iterator;

/**
 * A Result Row iterator that must be closed when not used.
 */
public interface ResultRowIterator extends Iterator<ResultRow>, Closeable {
}
