/*
 * Checks URITemplate matching, the decoding and encoding of its parameters, composition of
 * matchers, priority in equality, and the order in which URITemplates.choose ranks candidates for
 * a path.
 */
package oracle.dbtools.rt.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The templates the dispatchers match request paths against.
 */
public class URITemplateTest {

	@Test
	public void parameterStandsForOneDecodedSegment() {
		URITemplate conf = new URITemplate("conf/{name}.xml");
		assertTrue(conf.matches("conf/apex.xml"));
		// A parameter covers one segment only, so neither an inner slash nor an extra trailing
		// segment matches.
		assertFalse(conf.matches("conf/a/b.xml"));
		assertFalse(conf.matches("conf/apex.xml/more"));
		// decode percent-decodes the segment and encode percent-encodes it back, with the space as
		// %20.
		assertEquals(Collections.singletonMap("name", "my pool"), conf.decode("conf/my%20pool.xml"));
		assertEquals("conf/my%20pool.xml", conf.encode("name", "my pool"));
	}

	@Test
	public void literalTemplateMatchesOnlyItsPath() {
		URITemplate types = new URITemplate("rt/resource/types");
		assertTrue(types.matches("rt/resource/types"));
		// Literal paths match exactly: a trailing slash fails, and the slash is matched as itself
		// rather than as any character.
		assertFalse(types.matches("rt/resource/types/"));
		assertFalse(types.matches("rtXresource/types"));
		// The composition matches this path even though the a template alone does not.
		assertTrue(PathMatchers.compose(new URITemplate("a"), types).matches("rt/resource/types"));
	}

	@Test
	public void bestMatchComesFirst() {
		List<HasURITemplate> templates = Arrays.<HasURITemplate>asList(template("emp/{id}", 0), template("emp/me", 0), template("{any}/{id}", 1),
				template("dept/{id}", 5));
		// For emp/me, {any}/{id} with priority 1 ranks above both priority 0 templates, and the
		// literal emp/me comes before emp/{id}; dept/{id} does not match. For dept/7, priority 5
		// puts dept/{id} first.
		assertEquals("[{any}/{id}, emp/me, emp/{id}]", names(URITemplates.choose(templates, "emp/me")));
		assertEquals("[dept/{id}, {any}/{id}]", names(URITemplates.choose(templates, "dept/7")));
	}

	private static HasURITemplate template(final String pattern, final int priority) {
		return new HasURITemplate() {
			@Override
			public URITemplate uriTemplate() {
				return new URITemplate(pattern, priority);
			}
		};
	}

	private static String names(Iterable<HasURITemplate> chosen) {
		List<String> names = new ArrayList<String>();
		for (HasURITemplate template : chosen) {
			names.add(template.uriTemplate().toString());
		}
		return names.toString();
	}

	@Test
	public void priorityRanksTemplatesOfTheSamePath() {
		assertEquals(0, new URITemplate("x/{id}").priority());
		assertEquals(5, new URITemplate("x/{id}", 5).priority());
		// Priority takes part in equals, so the same pattern with another priority is a different
		// template.
		assertFalse(new URITemplate("x/{id}", 5).equals(new URITemplate("x/{id}")));
	}
}
