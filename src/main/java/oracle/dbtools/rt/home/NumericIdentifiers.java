/*
 * Makes every numeric identifier a BigInteger by converting through PrimitiveTypes, whether it
 * comes from another Number or from text. string turns an id back into text, with null giving
 * null.
 */
package oracle.dbtools.rt.home;

import java.math.BigInteger;

import oracle.dbtools.common.util.PrimitiveTypes;

public abstract class NumericIdentifiers {
	
	/*
	 * PUBLIC
	 */
	
	public static Number identifier(Number value) {
		return PrimitiveTypes.valueOf(value, NUMERIC_IDENTIFIER_TYPE);
	}
	
	public static Number valueOf(String text) {
		return PrimitiveTypes.valueOf(text, NUMERIC_IDENTIFIER_TYPE);
	}
	
	public static String string(Number value) {
		if (value == null) {
			return null;
		}
		// Converting first means every number type is printed in its BigInteger form.
		Number id = identifier(value);
		return id.toString();
	}
	
	/*
	 * CONSTANTS
	 */
	
	public static final Class<BigInteger> NUMERIC_IDENTIFIER_TYPE = BigInteger.class;

}
