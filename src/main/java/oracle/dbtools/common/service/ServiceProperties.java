/*
 * Reads a service's declared name-value properties into an ordered map, for lifecycle methods and
 * lookups.
 */
package oracle.dbtools.common.service;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Service;

/**
 * The properties that a service's Service annotation declares.
 */
public class ServiceProperties {

	ServiceProperties(Service service) {
		// A null annotation gives an empty set; a name declared twice keeps the later value.
		if (service != null) {
			for (Property property : service.properties()) {
				properties.put(property.name(), property.value());
			}
		}
	}

	/**
	 * The value of the named property of the service's class, or null.
	 */
	public static String get(Object service, String name) {
		// Reads the annotation of the object's runtime class, so a class without one gives null
		// for any name.
		return new ServiceProperties(service.getClass().getAnnotation(Service.class)).properties.get(name);
	}

	@Override
	public String toString() {
		return properties.toString();
	}

	private final Map<String, String> properties = new LinkedHashMap<String, String>();
}
