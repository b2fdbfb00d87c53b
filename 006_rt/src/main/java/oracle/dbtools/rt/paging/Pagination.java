package oracle.dbtools.rt.paging;

/**
 * The rows of a page, numbered from 1: page 0 of 25 rows is rows 1 to 25.
 */
public abstract class Pagination {

	public static long rowOffset(long pageOffset, int itemsPerPage) {
		return pageOffset * itemsPerPage + 1;
	}

	/**
	 * The number of the last row of the page.
	 */
	public static long rowCount(long pageOffset, int itemsPerPage) {
		return (pageOffset + 1) * itemsPerPage;
	}

	private Pagination() {
	}
}
