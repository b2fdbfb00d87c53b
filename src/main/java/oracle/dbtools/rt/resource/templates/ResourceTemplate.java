/*
 * Persists a version 1 resource template as a Berkeley DB entity holding a URI pattern and
 * priority, XML content kept as a string, and change metadata. inboundValues combines the pattern
 * with a handler's parameters to turn a request URI and headers into named bind values.
 * implicitParameterNames supplies the URI parameters that no handler parameter claims. The content
 * accessors convert between the stored string and streams, and DefaultModule reads templates
 * through them during migration.
 */
package oracle.dbtools.rt.resource.templates;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Collections;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.uri.HasURITemplate;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.uri.ValidURITemplate;
import oracle.dbtools.rt.validation.NotNull;
import oracle.dbtools.rt.web.WebException;

/**
 * Represents a resource template and how it resolves to data.
 * <br/><br/>
 * @deprecated Version 1 of resource templates are deprecated. The database entities is no longer required.
 */
@Deprecated
@Entity
class ResourceTemplate implements HasURITemplate {
  ResourceTemplate (long created) {
    // A new template starts with version 1 metadata whose created and modified times both equal
    // the given time.
    this.metaData = new ResourceMetaData (created);
  }
  
  private ResourceTemplate () {}
  
  /**
   * Requires a pattern, since uriTemplate returns null without one. Take pattern /emp/{id}/{dept},
   * a handler with one URI parameter named empId aliased to id, and URI /emp/7/10: dept is
   * implicit and bound to the raw string "10", while empId gets "7" converted to the parameter's
   * type.
   */
  public Map<String, Object> inboundValues (ResourceHandler handler, String uri, EntityHeaders headers) {
    URITemplate template = uriTemplate ();
    Map<String, String> params = template.decode (uri);
    Map<String, Object> bindings = new LinkedHashMap<String, Object> ();
    Set<String> implicit = implicitParameterNames (handler);
    for (String name : implicit) {
      bindings.put (name, params.get (name));
    }
    for (ResourceParameter binding : handler.inbound ()) {
      String value = null;
      // A header parameter is bound only when the header, looked up by alias, is present; a
      // missing header leaves its name out of the map.
      if (ResourceParameter.Kind.HEADER.equals (binding.kind ())) {
        EntityHeader header = headers.header (binding.aliasing ());
        if (header != null) {
          value = header.value ();
          Object primitive = PrimitiveTypes.valueOf (value, binding.primitiveType ());
          bindings.put (binding.name (), primitive);
        }
      } else { // Value taken from the URI parameters
        // A URI parameter is always bound, even when its alias is not among the decoded values and
        // the lookup gives null.
        value = params.get (binding.aliasing ());
        Object primitive = PrimitiveTypes.valueOf (value, binding.primitiveType ());
        bindings.put (binding.name (), primitive); 
      }
    }
    return bindings;
  }

  @Override
  public URITemplate uriTemplate () {
    if (pattern == null) {
      return null;      
    } else {
      return new URITemplate (pattern, priority); 
    }    
  }
  
  InputStream content () {
    InputStream content = null;
    try {
      content = StreamCopy.toInputStream (this.content);
    } catch (IOException e) {
      Closeables.close (content);
      throw WebException.internalError (e); 
    }
    return content;
  }
  
  void content (InputStream content) {
    try {
      this.content = StreamCopy.string (content);
    } catch (IOException e) {
      throw WebException.internalError (e);
    }
  }

  Set<String> implicitParameterNames (ResourceHandler handler) {
    URITemplate template = uriTemplate ();
    Set<String> implicit = new LinkedHashSet<String> ();
    // Starts from all template parameters and removes each one that some handler parameter uses as
    // its alias, whatever that parameter's kind or direction.
    implicit.addAll (template.parameters ());
    Iterator<String> explicit = explicitParameters (handler);
    Collections.removeAll (implicit, explicit);
    return implicit;
  }
  
  void modified (long when) {
    this.metaData.modified (when);
  }
  
  void pattern (String pattern) {
    this.pattern = pattern;      
  }
  
  void priority (int priority) {
    this.priority = priority;      
  }
  
  long templateId () {
    return templateId;
  }
  
  void templateId (long existing) {
    this.templateId = existing;
  }

  private Iterator<String> explicitParameters (ResourceHandler handler) {
    return Iterators.transform (Iterators.iterator (handler.parameters ()), new Transform<ResourceParameter, String> () {
      public String apply (ResourceParameter parameter) {
        return parameter.aliasing ();
      }      
    });
  }
  
  /**
   * Assigned from the ResourceTemplate sequence on first store; handlers refer to it through their
   * templateId.
   */
  @PrimaryKey (sequence="ResourceTemplate")
  private long templateId;
  
  /**
   * The one-to-one secondary key makes the pattern unique across stored templates.
   */
  @SecondaryKey (relate=Relationship.ONE_TO_ONE)
  @NotNull
  @ValidURITemplate
  private String pattern;
  
  @NotNull
  private String content;
  
  private int priority;
  
  private ResourceMetaData metaData;
}
