/*
 * Parses a module document in one streaming pass and builds a tree of entities from it. The
 * handler nests a module, its templates and their handlers with matching enter and exit calls, and
 * collects every entity in a flat list. Only after the whole stream has been read are all entities
 * validated together, and only then is the tree built. Parse errors and runtime errors raised
 * while handling an element both become a 400 on the "content" field.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Tree;
import oracle.dbtools.common.util.TreeBuilder;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.common.x3p.X3PAttributes;
import oracle.dbtools.common.x3p.X3PException;
import oracle.dbtools.common.x3p.X3PFactory;
import oracle.dbtools.common.x3p.X3PHandlerAdaptor;
import oracle.dbtools.common.x3p.X3PReader;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.SecurityConstraint;
import oracle.dbtools.rt.web.WebException;

/**
 * Reads the XML of a module, as ResourceModuleWriter writes it, into the tree module → templates →
 * handlers, and validates the entities. Malformed XML or a broken constraint gives 400.
 */
public class ResourceModuleReader implements TreeReader<TenantEntity> {

	public ResourceModuleReader(Validator validator) {
		this.validator = validator;
	}

	@Override
	public Tree<TenantEntity> read(CompoundPrincipal principal, InputStream content) throws IOException {
		// The builder records the nesting; the list keeps every entity in document order for the
		// single validation at the end.
		final TreeBuilder<TenantEntity> tree = new TreeBuilder<TenantEntity>();
		final List<TenantEntity> entities = new ArrayList<TenantEntity>();
		X3PReader reader = X3PFactory.newReader(content);
		try {
			reader.setHandler(new X3PHandlerAdaptor() {
				@Override
				public void startElement(QName name, X3PAttributes atts) {
					// Clears the buffer at each start tag, so when an etag or content element
					// ends, the buffer holds only the text that followed the most recent start
					// tag.
					text.setLength(0);
					String element = name.getLocalPart();
					if ("module".equals(element)) {
						ResourceModule module = new ResourceModule();
						module.name(atts.get("name"));
						module.published(Boolean.parseBoolean(atts.get("published")));
						module.uriPrefix(atts.get("uri-prefix"));
						// A module without page-size gets 0, while a handler without one gets -1;
						// the dispatcher treats a negative handler value as "use the module's".
						module.itemsPerPage(number(atts.get("page-size"), 0));
						String origins = atts.get("origins-allowed");
						// Trims the value and then splits on commas with any whitespace around
						// them, so " a.com , b.com" gives ["a.com", "b.com"]; an absent attribute
						// gives an empty list.
						module.originsAllowed(origins == null ? null : origins.trim().split("\\s*,\\s*"));
						enter(module);
					} else if ("template".equals(element)) {
						// Kept in a field so that the etag element, which has no entity of its
						// own, and its end tag can reach the current template.
						template = new ResourceTemplate();
						template.pattern(atts.get("pattern"));
						template.priority(number(atts.get("priority"), 0));
						enter(template);
					} else if ("etag".equals(element)) {
						// Sets an empty query as soon as the element opens; the end tag then
						// replaces it with the trimmed text.
						template.etagQuery("");
					} else if ("handler".equals(element)) {
						handler = new ResourceHandler();
						handler.method(atts.get("method"));
						handler.contentType(atts.get("type"));
						String accept = atts.get("accept");
						handler.acceptableTypes(accept == null ? null : accept.trim().split("\\s*,\\s*"));
						// valueOf throws IllegalArgumentException for an unknown name, and the
						// catch below turns that into a 400.
						handler.securityConstraint(atts.get("security-constraint") == null ? null : SecurityConstraint.valueOf(atts.get("security-constraint")));
						handler.itemsPerPage(number(atts.get("page-size"), -1));
						enter(handler);
					} else if ("parameter".equals(element)) {
						// The source is upper-cased before the lookup, and access defaults to IN.
						// A missing source attribute makes toUpperCase throw, which also ends as a
						// 400.
						handler.parameter(new ResourceParameter(ResourceParameter.Kind.value(atts.get("source").toUpperCase()), atts.get("name"), atts.get("aliasing"),
								type(atts.get("type")), atts.get("access") == null ? ParameterAccess.IN : ParameterAccess.valueOf(atts.get("access"))));
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) {
					text.append(ch, start, length);
				}

				@Override
				public void endElement(QName name) {
					String element = name.getLocalPart();
					if ("etag".equals(element)) {
						template.etagQuery(text.toString().trim());
					} else if ("content".equals(element)) {
						// Handler content is kept untrimmed, unlike the etag query.
						handler.content(text.toString());
					} else if ("module".equals(element) || "template".equals(element) || "handler".equals(element)) {
						// Only these three elements called enter, so exiting on them alone keeps
						// the builder's enter and exit calls balanced.
						tree.exit();
					}
				}

				private void enter(TenantEntity entity) {
					entities.add(entity);
					tree.enter(entity);
				}

				private final StringBuilder text = new StringBuilder();
				private ResourceTemplate template;
				private ResourceHandler handler;
			});
			// Each call to next pushes events into the handler above; the loop itself needs no
			// body.
			while (reader.next()) {
				// the handler builds the tree
			}
		} catch (X3PException e) {
			throw WebException.badRequest(Reason.reason("content", Translatables.notTranslatable(e.getMessage())));
		} catch (RuntimeException e) {
			if (e instanceof WebException) {
				throw e;
			}
			// String.valueOf is used because getMessage may be null.
			throw WebException.badRequest(Reason.reason("content", Translatables.notTranslatable(String.valueOf(e.getMessage()))));
		} finally {
			// Runs whether parsing succeeded or failed.
			Closeables.close(reader);
		}
		// Validating everything at once lets one 400 name every missing field in the document. The
		// check throws before the tree is built.
		validator.check(entities.toArray(new TenantEntity[entities.size()]));
		return tree.build();
	}

	private static int number(String text, int otherwise) {
		// Surrounding whitespace is allowed; any other non-numeric text throws
		// NumberFormatException.
		return text == null ? otherwise : Integer.parseInt(text.trim());
	}

	private static Class<?> type(String name) {
		// A null type name or "String" gives String; any other name is looked up in java.lang, so
		// "Integer" gives java.lang.Integer.
		if (name == null || "String".equals(name)) {
			return String.class;
		}
		try {
			return Class.forName("java.lang." + name);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Unknown parameter type: " + name);
		}
	}

	private final Validator validator;
}
