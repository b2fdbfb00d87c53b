/*
 * Publishes a JSON array that describes each resource generator registered with the service
 * locator. GET gets all ResourceGenerator services and maps each one through a shared transform
 * into an object holding its type, label, description and example. It then renders the whole array
 * to a string and returns it with a JSON content type.
 */
package oracle.dbtools.rt.resource.generator;

import java.io.IOException;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.json.JSONBuilder;
import oracle.dbtools.rt.json.JSONOptions;
import oracle.dbtools.rt.json.JSONValue;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;

/**
 * Being provided as a ResourceDispatcher lets the service locator find this handler as a
 * dispatcher.
 */
@Service(provides = { ResourceDispatcher.class })
public class ResourceGeneratorList extends RequestHandler {

    private static final RequestHandlerMetaData META_DATA = publicResource("rt/resource/types");
    // The transform holds no state, so one instance is shared by all requests.
    private static final ResourceGeneratorToJSON TO_JSON  = new ResourceGeneratorToJSON();

    public ResourceGeneratorList() {
        super(META_DATA);
    }

    @Override
    protected Entity get(RequestEntity request) throws IOException {
        // Lists all registered ResourceGenerators with their type, label, description and example properties
        JSONBuilder b = JSONBuilder.a(JSONOptions.DEFAULT_JSON_OPTIONS,
                Iterables.transform(ServiceLocator.acquireAll(ResourceGenerator.class), TO_JSON));
        // The full array is rendered into memory before it is streamed back, so the response size
        // grows with the number of generators.
        String content = JSONBuilder.render(b.build());
        return entity(StreamCopy.toInputStream(content),
                headers(HttpHeader.CONTENT_TYPE, ContentTypes.JSON));
    }

    private static final class ResourceGeneratorToJSON implements Transform<ResourceGenerator, JSONValue<?>> {
        @Override
        public JSONValue<?> apply(ResourceGenerator generator) {
            // Each value is read by its fully qualified property key, and the JSON field names
            // below are shortened forms of these keys.
            String type = ServiceProperties.get(generator, "oracle.dbtools.rt.web.ResourceGenerator");
            String label = ServiceProperties.get(generator, "oracle.dbtools.rt.web.ResourceGeneratorLabel");
            String description = ServiceProperties.get(generator, "oracle.dbtools.rt.web.ResourceGeneratorDescription");
            String example = ServiceProperties.get(generator, "oracle.dbtools.rt.web.ResourceGeneratorExample");
            // Builds one object per generator, with its fields in the fixed order type, label,
            // description, example.
            return JSONBuilder.v(JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS).
                    p("type", JSONBuilder.v(type)).
                    p("label", JSONBuilder.v(label)).
                    p("description", JSONBuilder.v(description)).
                    p("example", JSONBuilder.v(example)));
        }
    }

}
