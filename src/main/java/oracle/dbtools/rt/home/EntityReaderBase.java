/*
 * Reads a JSON request body into a tree that holds a single new entity. The body is parsed to a
 * JSON object, and each top-level property is passed by its local name to the subclass's
 * processProperty, which fills the entity. A body that does not parse, or whose root is not an
 * object, gives bad request. Other IO failures give internal error, and the JSON event iterator is
 * closed in every case. array and string are helpers that subclasses use to convert property
 * values.
 */
package oracle.dbtools.rt.home;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Tree;
import oracle.dbtools.common.util.TreeBuilder;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.rt.json.JSONArray;
import oracle.dbtools.rt.json.JSONEvent;
import oracle.dbtools.rt.json.JSONNode;
import oracle.dbtools.rt.json.JSONObject;
import oracle.dbtools.rt.json.JSONProperty;
import oracle.dbtools.rt.json.JSONReader;
import oracle.dbtools.rt.json.JSONValue;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.WebException;

/**
 * T is the concrete entity that is filled; ST is the node type of the returned tree.
 */
public abstract class EntityReaderBase<ST, T extends ST>
implements TreeReader<ST> {
  
  /*
   * PUBLIC
   */
  
  @Override 
  public Tree<ST> read(CompoundPrincipal principal, InputStream content)
  throws IOException {
    TreeBuilder<ST> tree = new TreeBuilder<>();
    T entity = newEntity();
    // Declared outside the try so that the finally block can close it whether or not parsing
    // succeeds.
    Iterator<JSONEvent> json = null;
    try {
      json = JSONReader.read(content);
      // The cast throws ClassCastException when the root is an array or a scalar, and the catch
      // below turns that into bad request.
      final JSONObject root = JSONObject.class.cast(JSONReader.build(json));
      JSONProperty prop;
      for (Iterator<JSONProperty> iter = root.properties().iterator(); iter.hasNext();) {
        prop = iter.next();
        // Only the local part of the property name reaches processProperty.
        String name = prop.name().getLocalPart();
        processProperty(principal, entity, name, prop);
      }
    } catch (IllegalStateException | ClassCastException e) {
      // A body that does not parse, or whose root is not an object.
      throw WebException.badRequest(Reason.reason("content", Translatables.notTranslatable(e.getMessage())));
    } catch (IOException e) {
      throw WebException.internalError(e);
    } finally {
      Closeables.close(json);
    }
    // The entity becomes the tree's only node, with no children.
    tree.enter(entity).exit();
    return tree.build();
  }
  
  /*
   * PROTECTED
   */
  
  protected abstract T newEntity();
  
  protected abstract void processProperty(CompoundPrincipal principal, T entity, String name, JSONProperty prop);

  /**
   * A JSON array yields each element converted to elementType, a scalar yields a one-element list,
   * and a JSON object yields an empty list. For example, [1,2] gives two elements, 5 gives one,
   * and {"a":1} gives none.
   */
  protected static <T> Iterable<T> array(JSONProperty prop, Class<T> elementType) {
    List<T> elements = new ArrayList<>();
    JSONValue<?> value = prop.value();
    if (value.type() == JSONValue.Type.NODE) {
      JSONNode node = (JSONNode) value.value();
      if (node instanceof JSONArray) {
        JSONArray array = (JSONArray) node;
        for (JSONValue<?> element : array.values()) {
          T v = PrimitiveTypes.valueOf(element.value(), elementType);
          elements.add(v);
        }
      }
    } else {
      T v = PrimitiveTypes.valueOf(value.value(), elementType);
      elements.add(v);
    }
    return elements;
  }
  
  /**
   * A JSON null gives null; any other value gives its toString form.
   */
  protected static String string(JSONProperty prop) {
    Object value = prop.value().value();
    if (value == null) {
      return null;
    }
    return value.toString();
  }

}
