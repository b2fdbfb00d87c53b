/*
 * Turns a JSON request body into name and value pairs by parsing it with JSONReader and keeping
 * only the top-level scalar properties.
 */
package oracle.dbtools.rt.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.WebException;

/**
 * A JSON request body whose properties a block takes as its parameters.
 */
public final class JSONPayload {

	public static boolean isJson(RequestEntity request) {
		ContentType type = request.contentType();
		return type != null && type.matches(ContentTypes.JSON_TYPES);
	}

	/**
	 * The scalar properties of the body's object, by name.
	 */
	public static List<Pair<String, Object>> toFields(RequestEntity request) {
		List<Pair<String, Object>> fields = new ArrayList<Pair<String, Object>>();
		try {
			Iterator<JSONEvent> events = JSONReader.read(request.body());
			JSONObject object = (JSONObject) JSONReader.build(events);
			for (JSONProperty property : object.properties()) {
				if (property.value().type() != JSONValue.Type.NODE) {
					// Nested objects and arrays are skipped; numbers arrive as BigDecimal and JSON
					// null as null, and a repeated name yields one pair per occurrence.
					fields.add(Pair.pair(property.name().getLocalPart(), property.value().value()));
				}
			}
		} catch (IOException e) {
			throw WebException.internalError(e);
		} catch (RuntimeException e) {
			// Malformed text, an empty body, or a top-level array (which fails the cast to
			// JSONObject) all end here as a bad request; a null message is reported as the text
			// null.
			throw WebException.badRequest(Reason.reason("body", Translatables.notTranslatable(String.valueOf(e.getMessage()))));
		}
		return fields;
	}

	private JSONPayload() {
	}
}
