/*
 * Maps a zero-based page number and a page size to one-based row bounds, and wraps a request for
 * automatic paging.
 */
package oracle.dbtools.rt.paging;

import oracle.dbtools.rt.resource.generator.ResourceRequest;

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
		// Page 2 of 25 rows ends at row 75, which pairs with rowOffset 51, and a page size of 0
		// gives 0.
		return (pageOffset + 1) * itemsPerPage;
	}

	/**
	 * The request with its query cut to the page's rows, when it has a page size.
	 */
	public static ResourceRequest autoPaginate(ResourceRequest request) {
		// A page size of zero or less leaves the request untouched.
		return request.itemsPerPage() > 0 ? new AutoPaginatedResource(request) : request;
	}

	private Pagination() {
	}
}
