/*
 * Thrown by FormFields.getRequiredField; carries the field name both in the message and through
 * field(), so callers can report which field was absent.
 */
package oracle.dbtools.common.util;

/**
 * A form field that a request must have is missing.
 */
public class MissingFormFieldException extends Exception {

	public MissingFormFieldException(String field) {
		super("The form field " + field + " is missing");
		this.field = field;
	}

	public String field() {
		return field;
	}

	private final String field;
	private static final long serialVersionUID = 1L;
}
