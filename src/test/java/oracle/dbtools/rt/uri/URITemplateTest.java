package oracle.dbtools.rt.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

/**
 * The templates the dispatchers match request paths against.
 */
public class URITemplateTest {

	@Test
	public void parameterStandsForOneDecodedSegment() {
		URITemplate conf = new URITemplate("conf/{name}.xml");
		assertTrue(conf.matches("conf/apex.xml"));
		assertFalse(conf.matches("conf/a/b.xml"));
		assertFalse(conf.matches("conf/apex.xml/more"));
		assertEquals(Collections.singletonMap("name", "my pool"), conf.decode("conf/my%20pool.xml"));
		assertEquals("conf/my%20pool.xml", conf.encode("name", "my pool"));
	}

	@Test
	public void literalTemplateMatchesOnlyItsPath() {
		URITemplate types = new URITemplate("rt/resource/types");
		assertTrue(types.matches("rt/resource/types"));
		assertFalse(types.matches("rt/resource/types/"));
		assertFalse(types.matches("rtXresource/types"));
		assertTrue(PathMatchers.compose(new URITemplate("a"), types).matches("rt/resource/types"));
	}

	@Test
	public void priorityRanksTemplatesOfTheSamePath() {
		assertEquals(0, new URITemplate("x/{id}").priority());
		assertEquals(5, new URITemplate("x/{id}", 5).priority());
		assertFalse(new URITemplate("x/{id}", 5).equals(new URITemplate("x/{id}")));
	}
}
