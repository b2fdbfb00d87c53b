/*
 * Checks Pagination's 1-based row numbers for a zero-based page index.
 */
package oracle.dbtools.rt.paging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rows of a page, numbered from 1.
 */
public class PaginationTest {

	@Test
	public void pagesCoverConsecutiveRows() {
		assertEquals(1, Pagination.rowOffset(0, 25));
		assertEquals(25, Pagination.rowCount(0, 25));
		// Page 2 of 25 rows: the offset is 2*25+1 = 51, and rowCount gives the page's last row,
		// 75.
		assertEquals(51, Pagination.rowOffset(2, 25));
		assertEquals(75, Pagination.rowCount(2, 25));
	}
}
