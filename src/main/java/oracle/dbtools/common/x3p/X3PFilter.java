/*
 * Filters are called once per event and pass their output to next through the handler calls.
 */
package oracle.dbtools.common.x3p;

/**
 * A step of an XML pipeline: hands each event it is given on to the next handler, changed or
 * not, dropped, or with others added.
 */
public interface X3PFilter {

	void filter(X3PEvent event, X3PHandler next) throws X3PException;
}
