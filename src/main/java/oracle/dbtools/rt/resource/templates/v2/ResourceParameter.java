/*
 * Stores one handler parameter for persistence: its bind name, an optional alias, where its value
 * comes from, its access, and its Java type. The type is kept as a class name string and turned
 * back into a Class on each read. The private no-argument constructor is there for the persistence
 * framework to create instances.
 */
package oracle.dbtools.rt.resource.templates.v2;

import com.sleepycat.persist.model.Persistent;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.rt.web.WebException;

@Persistent
public class ResourceParameter { 
	
	public static enum Kind {
		HEADER, URI;
		
		/**
		 * Return the Kind for the text specified.
		 * 
		 * RESPONSE is accepted as well and maps to URI.
		 * @param text the name of the enum (or RESPONSE)
		 * @return kind the kind enum representing text
		 */
		public static Kind value(String text) {
			// "RESPONSE" maps to URI; any other text must match a constant name exactly, or
			// Enum.valueOf throws.
			if( "RESPONSE".equals(text) ) return URI;
			return Kind.valueOf(text);
		}
	}
	
	private ResourceParameter() { }
	public ResourceParameter(Kind type, String bindName, String originalName, Class<?> classOf, ParameterAccess access) {
		this.kind = type;
		this.name = bindName;
		this.aliasing = originalName;
		// Only the class name is stored, e.g. java.lang.Integer, so classOf must not be null.
		this.primitiveType = classOf.getName();
		this.access = access;
	}
	
	/**
	 * A null alias means the bind name is also the original name.
	 */
	public String originalName() { return aliasing == null? name : aliasing; }
	public Class<?> primitiveType() {
		try {
			// A class name that no longer loads is reported as an internal error instead of a
			// checked exception.
			return Class.forName(primitiveType);
		} catch(ClassNotFoundException e) {
			throw WebException.internalError(e);
		}
	}
	public ParameterAccess access() { return this.access; }
	public String bindName() { return name; }
	public Kind kind() { return kind; }
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ResourceParameter [bindName=");
		builder.append(name);
		builder.append(", originalName=");
		// The raw alias field is shown here, so it may print null where originalName would give
		// the bind name.
		builder.append(aliasing);
		builder.append(", kind=");
		builder.append(kind);
		builder.append(", access=");
		builder.append(access);
		builder.append(", primitiveType=");
		builder.append(primitiveType);
		builder.append("]");
		return builder.toString();
	}
	
	private ParameterAccess access;
	private String aliasing;
	private Kind kind;
	private String name;
	private String primitiveType;
}
