package oracle.dbtools.common.config.db;

import oracle.dbtools.common.util.NullOrEmpty;

/** 
* INTERNAL USE ONLY
*/
public enum PoolMapType
{
	// Specifies the leading portion of requests to use when searching for a pool
	BASE_PATH("base-path"),
	
  // Specifies the url to use when searching for a pool
  BASE_URL("base-url"),

	// Specifies that the regular expression pattern to use for matching the request
	REGEX("uri-pattern");
	

PoolMapType(String attributeName) {
	this.attributeName = attributeName;
}

/**
 * The attribute name as it appears in XML
 * @return
 */
public String attributeName() {
	return attributeName;
}

/** 
* INTERNAL USE ONLY
*/
public boolean equals(CharSequence text) {
	if (text == null)
		return false;
	// This overloads equals rather than overriding Object.equals. It compares text to the XML
	// attribute name, ignoring case.
	return (attributeName.equalsIgnoreCase(text.toString()));
}

/** 
* INTERNAL USE ONLY
*/
public static PoolMapType parse(String text)
{
	// Null or empty text and unrecognized text all give REGEX.
	PoolMapType type = REGEX;

	if (!NullOrEmpty.nullOrEmpty(text)) {
		try {
			// Constant names such as "base_path" are tried first, ignoring case. After that,
			// attribute names such as "base-path" are tried, matching case exactly.
			type = valueOf(text.toUpperCase());
		}
		catch (IllegalArgumentException x) {
			for(PoolMapType aType : values())
				if (aType.attributeName().equals(text)) {
					type = aType;
					break;
				}
		}
	}
	return type;
}
	
private final String attributeName;
}
