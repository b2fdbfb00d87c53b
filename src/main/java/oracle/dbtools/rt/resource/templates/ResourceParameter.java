/*
 * Stores one handler parameter: whether its value comes from a header or the URI, the name it
 * binds under, an optional alias used for lookup, its direction and its Java type. The type is
 * kept as a class name string and resolved again on each read.
 */
package oracle.dbtools.rt.resource.templates;

import com.sleepycat.persist.model.Persistent;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.rt.web.WebException;

/**
 * Represents a handler parameter
 * <br/><br/>
 * @deprecated Version 1 of resource templates are deprecated. The database entities is no longer required.
 */
@Deprecated
@Persistent
public class ResourceParameter {
  public enum Kind {    
    HEADER, URI  
  }
  
  public ResourceParameter (Kind type, String name, String aliasing, Class<?> classOf, ParameterAccess access) {
    this.kind = type;
    this.name = name;
    this.aliasing = aliasing;
    this.primitiveType = classOf.getName ();
    this.access = access;
  }
  
  private ResourceParameter () {}
  
  public ParameterAccess access () {
    return access;
  }

  public String aliasing () {
    // Without an alias, the parameter's own name is the lookup key.
    return aliasing == null ? name : aliasing;
  }
  
  public Kind kind () {
    return kind;
  }

  public String name () {
    return name;
  }

  public Class<?> primitiveType () {
    try {
      // A stored class name that no longer resolves surfaces as an internal web error.
      return Class.forName (primitiveType);
    } catch (ClassNotFoundException e) {
      throw WebException.internalError (e); 
    }
  }

  private ParameterAccess access;
  private String aliasing;
  private Kind kind;
  private String name;
  private String primitiveType;
}
