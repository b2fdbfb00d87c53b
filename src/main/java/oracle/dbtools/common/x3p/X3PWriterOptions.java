/*
 * Immutable flags fixed at construction; code in the same package reads the package-private fields
 * directly, as there are no getters.
 */
package oracle.dbtools.common.x3p;

/**
 * How a document is written: indented or not, with or without the XML declaration.
 */
public final class X3PWriterOptions {

	public X3PWriterOptions(boolean indent, boolean declaration) {
		this.indent = indent;
		this.declaration = declaration;
	}

	final boolean indent;
	final boolean declaration;
}
