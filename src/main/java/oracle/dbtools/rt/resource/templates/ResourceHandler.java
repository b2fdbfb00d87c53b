/*
 * Persists, as a Berkeley DB entity at class version 1, one handler of a version 1 resource
 * template: its method, content, content types, security constraint and parameters, linked to its
 * template by templateId. Instances are assembled through the nested Builder, which gathers types
 * and parameters in ordered sets and turns them into arrays on build. Readers get the parameters
 * split by direction through inbound and outbound, where an INOUT parameter appears in both.
 */
package oracle.dbtools.rt.resource.templates;

import com.sleepycat.persist.model.DeleteAction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.rt.web.SecurityConstraint;
import oracle.dbtools.rt.web.ValidContentType;

/**
 * Represents the handler for an interaction on a resource.
 * <br/><br/>
 * @deprecated Version 1 of resource templates are deprecated. The database entities is no longer required.
 */
@Deprecated
@Entity (
    version = 1
)
public class ResourceHandler {
  // Marks the handler as the entity-tag handler by replacing its method with the reserved value
  // "_etag".
  public void etag () {
    this.method = "_etag";
  }

  public String method () {
    return method;
  }
  
  String[] acceptableTypes () {
    return acceptableTypes;
  }  
  
  String content () {
    return content;
  }
  
  String contentType () {
    return contentType;
  }  

  Iterable<ResourceParameter> inbound () {
    // Filters the stored array anew on each call; IN and INOUT parameters pass, so an INOUT
    // parameter is also returned by outbound.
    return Iterables.select (Iterables.iterable (parameters), new Selector<ResourceParameter> () {
      public Boolean apply (ResourceParameter parameter) {
        return parameter.access () == ParameterAccess.IN || parameter.access () == ParameterAccess.INOUT;
      }
    });
  }

  Iterable<ResourceParameter> outbound () {
    return Iterables.select (Iterables.iterable (parameters), new Selector<ResourceParameter> () {
      public Boolean apply (ResourceParameter parameter) {
        return parameter.access () == ParameterAccess.OUT || parameter.access () == ParameterAccess.INOUT;
      }
    });
  }
  
  ResourceParameter[] parameters() {
    return parameters;
  }
  
  SecurityConstraint securityConstraint () {
    return securityConstraint;
  }
  
  long templateId () {
    return templateId;
  }
  
  void templateId (long templateId) {
    this.templateId = templateId;
  }
  
  static Builder builder () {
    return new Builder ();
  }
  
  // Fills one ResourceHandler instance directly, so every build call returns that same object
  // rather than a fresh copy.
  static class Builder {
    Builder acceptable (String type) {
      acceptableTypes.add (type);
      return this;
    }
    
    ResourceHandler build () {
      // The LinkedHashSet keeps first-insertion order and drops repeats, so acceptable("a"),
      // acceptable("b"), acceptable("a") yields the array [a, b].
      handler.acceptableTypes =
        acceptableTypes.toArray (new String[acceptableTypes.size ()]);
      handler.parameters =
        parameters.toArray (new ResourceParameter[parameters.size ()]); 
      Iterator<ResourceParameter> params = parameters.iterator ();
      for (int i = 0; i < handler.parameters.length; i++) {
        handler.parameters[i] = params.next ();
      }
      return handler;
    }
    
    Builder content(String text) {
      this.handler.content = text;
      return this;
    }    
    
    Builder contentType (String contentType) {
      this.handler.contentType = contentType;
      return this;
    }
    
    boolean hasContent () {
      // Content that is null or only whitespace, such as "  ", counts as absent.
      return this.handler.content != null && !this.handler.content.trim ().isEmpty ();      
    }
    
    Builder method (String method) {
      this.handler.method = method;
      return this;
    }

    Builder parameter (ResourceParameter.Kind type, String name, String aliasing, Class<?> classOf, ParameterAccess access) {
      // ResourceParameter does not override equals, so each call adds a new entry even when its
      // arguments repeat an earlier call.
      parameters.add (new ResourceParameter (type, name, aliasing, classOf, access));
      return this;
    }
    
    Builder securityConstraint (SecurityConstraint securityConstraint) {
      this.handler.securityConstraint = securityConstraint;
      return this;
    }
    
    private final Set<String> acceptableTypes = new LinkedHashSet<String> ();    
    private final ResourceHandler handler = new ResourceHandler ();
    private final Set<ResourceParameter> parameters = new LinkedHashSet<ResourceParameter> ();
  }
  
  // Handlers built without a constraint get NONE rather than null.
  private SecurityConstraint securityConstraint = SecurityConstraint.NONE;  
  
  @ValidContentType
  private String contentType;
  
  private String content;
  
  @ValidContentType
  private String[] acceptableTypes;
  
  private ResourceParameter[] parameters;
  
  private String method;
  
  // Berkeley DB assigns this key from the sequence named ResourceHandler when a new handler is
  // stored.
  @PrimaryKey (sequence="ResourceHandler")
  private long handlerId;
  
  // Many handlers point to one template; deleting that ResourceTemplate also deletes its handlers
  // through the cascade.
  @SecondaryKey (
      relate = Relationship.MANY_TO_ONE,
      relatedEntity = ResourceTemplate.class,
      onRelatedEntityDelete = DeleteAction.CASCADE
   )
  private long templateId;
  
  // These element names share the namespace that DefaultModule writes as the module's default
  // namespace.
  public final static QName ETAG =
    new QName ("http://xmlns.oracle.com/apex/resource-template", "etag");

  public final static QName HANDLER =
    new QName ("http://xmlns.oracle.com/apex/resource-template", "handler");
  
  public final static QName TEMPLATE =
    new QName ("http://xmlns.oracle.com/apex/resource-template", "template");
}
