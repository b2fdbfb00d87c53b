/*
 * Checks how objects built with JSONBuilder's o and p render: value types, string escaping and the
 * pretty option.
 */
package oracle.dbtools.rt.json;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The JSON that the runtime's endpoints and error pages write.
 */
public class JSONBuilderTest {

	@Test
	public void valuesKeepTheirTypesAndStringsAreEscaped() {
		JSONBuilder o = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS).p("code", 404).p("ok", false).p("none", null)
				.p("text", "a \"b\"\n<c>").p("list", JSONBuilder.a(Arrays.<JSONValue<?>>asList(JSONBuilder.v("x"), JSONBuilder.v((String) null))));
		assertEquals("{\"code\":404,\"ok\":false,\"none\":null,\"text\":\"a \\\"b\\\"\\n\\u003cc\\u003e\",\"list\":[\"x\",null]}",
				JSONBuilder.render(o.build()));
	}

	@Test
	public void prettyOptionIndents() {
		JSONOptions pretty = JSONOptions.configure(Collections.singletonMap("pretty", "true"));
		// Pretty output indents two spaces per level, with no space after the colon.
		assertEquals("{\n  \"a\":{\n    \"x\":1\n  }\n}", JSONBuilder.render(JSONBuilder.o(pretty).p("a", JSONBuilder.o(pretty).p("x", 1)).build()));
	}
}
