/*
 * Converts microdata items into a JSON tree shaped as {"items": [...]}. Each item becomes an
 * object with optional "type" and "id" members and a "properties" object. That object maps every
 * property name to an array, built by ITEM_TO_JSON for nested items and by TEXT_TO_JSON for string
 * values. Nested items pass back through the same item transform, so the JSON nesting follows the
 * microdata nesting.
 */
package oracle.dbtools.rt.microdata;

import static oracle.dbtools.rt.json.JSONBuilder.a;
import static oracle.dbtools.rt.json.JSONBuilder.o;
import static oracle.dbtools.rt.json.JSONBuilder.v;
import static oracle.dbtools.rt.json.JSONOptions.DEFAULT_JSON_OPTIONS;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.json.JSONBuilder;
import oracle.dbtools.rt.json.JSONNode;
import oracle.dbtools.rt.json.JSONValue;
import oracle.dbtools.rt.microdata.MicrodataBuilder.MicrodataItem;
import oracle.dbtools.rt.microdata.MicrodataBuilder.MicrodataValue;

public class MicrodataToJson implements Transform<MicrodataBuilder, JSONNode> {

    @Override
    public JSONNode apply(MicrodataBuilder microdata) {

        JSONBuilder json = o(DEFAULT_JSON_OPTIONS);

        json.p("items", v(a(Iterables.transform(microdata.items(), ITEM_TO_JSON))));

        return json.build();
    }

    private static final class ItemToJson implements Transform<MicrodataItem, JSONValue<?>> {

        @Override
        public JSONValue<?> apply(MicrodataItem item) {

            JSONBuilder json = o(DEFAULT_JSON_OPTIONS);
            JSONBuilder properties = o(DEFAULT_JSON_OPTIONS);

            for (String property : item.propertyNames()) {

                MicrodataValue value = item.value(property);

                // A value kind not listed in this switch adds no member for that property.
                switch (value.kind()) {

                    case ITEM:
                        // Nested items recurse through the same shared transform.
                        properties.p(property, v(a(Iterables.transform(value.items(), ITEM_TO_JSON))));
                        break;
                    case TEXT:
                    case TIMESTAMP:
                    case URI:
                        // Timestamps and URIs come out as their string values, just like plain
                        // text.
                        properties.p(property, v(a(Iterables.transform(value.values(), TEXT_TO_JSON))));
                        break;

                }
            }

            String type = item.type();
            String id = item.id();

            // type and id are left out when null, but "properties" is always written, even when
            // empty.
            if (type != null) {
                json.p("type", v(type));
            }

            if (id != null) {
                json.p("id", v(id));
            }

            json.p("properties", v(properties));

            return v(json);
        }

    }

    private static final class TextToJson implements Transform<String, JSONValue<?>> {

        @Override
        public JSONValue<?> apply(String text) {
            return v(text);
        }

    }

    /**
     * Both transforms keep no state, so one static instance of each serves all calls, including
     * the recursive ones.
     */
    private static final Transform<MicrodataItem, JSONValue<?>> ITEM_TO_JSON = new ItemToJson();
    private static final Transform<String, JSONValue<?>> TEXT_TO_JSON = new TextToJson();
}
