/*
 * Wraps a failure as an IOException, so XML errors travel through ordinary IOException handling.
 */
package oracle.dbtools.common.x3p;

import java.io.IOException;

/**
 * An XML document that cannot be read or written.
 */
public class X3PException extends IOException {

	public X3PException(Throwable cause) {
		super(cause);
	}

	private static final long serialVersionUID = 1L;
}
