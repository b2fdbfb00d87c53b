/*
 * Checks the microdata-to-JSON transcoding. The locator is set up on the test class loader, and
 * from all Transcoder services the test keeps the one that says it can turn text/html into JSON.
 * It applies that one to an HTML entity and compares the whole JSON body.
 */
package oracle.dbtools.rt.html;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.transcode.Transcoder;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;

/**
 * The Transcoder service that turns HTML with microdata into JSON, found through ServiceLocator as
 * a caller would find it.
 */
public class HTMLToJSONTest {

	@After
	public void stop() {
		ServiceLocator.teardown();
	}

	@Test
	public void microdataItemsBecomeJson() throws Exception {
		ServiceLocator.setup(getClass().getClassLoader());
		Transcoder transcoder = null;
		// Every candidate is asked; if several qualify, the later one in acquireAll's order is
		// kept.
		for (Transcoder candidate : ServiceLocator.acquireAll(Transcoder.class)) {
			if (candidate.canTransform(ContentType.contentType("text/html"), ContentType.contentType(ContentTypes.JSON))) {
				transcoder = candidate;
			}
		}
		String html = "<html><body><div itemscope=\"\" itemtype=\"http://schema.org/Person\"><span itemprop=\"name\">Ann <b>Lee</b></span>"
				+ "<a itemprop=\"url\" href=\"http://example.com/ann\">home</a><time itemprop=\"birthDate\" datetime=\"1990-01-02\">2 Jan</time>"
				+ "<div itemprop=\"knows\" itemscope=\"\"><span itemprop=\"name\">Bob</span></div></div><p itemprop=\"stray\">x</p></body></html>";
		Entity json = transcoder.apply(Entities.entity(StreamCopy.toInputStream(html), Entities.headers("Content-Type", "text/html")));
		// Text of nested markup joins into one value, and url takes the href while birthDate takes
		// the datetime attribute. The nested itemscope becomes an item without a type, and the
		// property outside any item is dropped.
		assertEquals("{\"items\":[{\"type\":\"http://schema.org/Person\",\"properties\":{\"name\":[\"Ann Lee\"],\"url\":[\"http://example.com/ann\"],"
				+ "\"birthDate\":[\"1990-01-02\"],\"knows\":[{\"properties\":{\"name\":[\"Bob\"]}}]}}]}", StreamCopy.string(json.body()));
	}
}
