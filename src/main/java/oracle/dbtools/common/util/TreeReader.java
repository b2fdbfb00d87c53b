/*
 * Parses a stream into a Tree of entities for the given CompoundPrincipal, failing with
 * IOException.
 */
package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a tree of entities from a stream, for a principal.
 */
public interface TreeReader<T> {

	Tree<T> read(CompoundPrincipal principal, InputStream content) throws IOException;
}
