/*
 * Turns one stored resource module into an XML document stream. content opens a transaction on the
 * module store and writes a module element. It then loads each child template by id and renders
 * it. Each template renders its etag and its child handlers, and each handler renders its
 * parameters and its content. The three storages are fixed at construction, while the transaction
 * and the id iterables are opened per call and closed in finally blocks. Most attributes are left
 * out when they hold the value the writer treats as the default, so absent attributes carry
 * meaning.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.x3p.X3PBuilder;
import oracle.dbtools.common.x3p.X3PFactory;
import oracle.dbtools.rt.csv.CommaSeparatedValues;
import oracle.dbtools.rt.home.EntityStorage;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.SecurityConstraint;

class ResourceModuleWriter {
	ResourceModuleWriter(EntityStorage<TenantIdentifier, ResourceModule> modules, EntityStorage<TenantIdentifier, ResourceTemplate> templates, EntityStorage<TenantIdentifier, ResourceHandler> handlers) {
		this.modules = modules;
		this.templates = templates;
		this.handlers = handlers;
	}
	
	/**
	 * Every lookup below is given the same transaction and principal, so the templates and
	 * handlers are read under the one transaction opened here.
	 */
	public InputStream content(CompoundPrincipal principal, ResourceModule module) throws IOException {
		Transaction txn = null;
		Iterable<TenantIdentifier> templateIds = null;
		
		try {
			txn = modules.newTransaction(principal);
		
			X3PBuilder xml = X3PBuilder.builder(true);
			xml.startDocument();
			X3PBuilder.AttributeBuilder attrs = X3PBuilder.attributes();
			// The default module is written with no name attribute.
			if( !ResourceModule.isDefaultModule(module) ) 
				attrs.attribute("name", module.name());
			if( module.published() )
				attrs.attribute("published", "true");
			if( !NullOrEmpty.nullOrEmpty(module.uriPrefix()) )
				attrs.attribute("uri-prefix", module.uriPrefix());
			// page-size is written only when positive; zero or a negative count leaves it out.
			if( module.itemsPerPage() > 0 ) 
				attrs.attribute("page-size", PrimitiveTypes.string(Integer.valueOf(module.itemsPerPage())));
			if( ! NullOrEmpty.nullOrEmpty(module.originsAllowed()))
				attrs.attribute("origins-allowed", Iterables.join(module.originsAllowed(), ", "));
			xml.startElement(ResourceTemplatesProfile.MODULE, attrs.build());
			
			// Template ids are the module's children; each is loaded from the template storage,
			// not the module storage.
			templateIds = modules.childIds(txn, principal, module.id());
			for( TenantIdentifier templateId : templateIds ) {
				ResourceTemplate template = templates.entity(txn, principal, templateId);
				render(txn, principal, xml, template);
			}
			
			xml.endElement(ResourceTemplatesProfile.MODULE);
			xml.endDocument();
			// The whole document is built before the finally block closes the id iterable and the
			// transaction.
			return X3PFactory.newStream(xml.build(), ResourceTemplatesProfile.DEFAULT_SERIALIZATION);
		} finally {
			// Either argument may still be null here if newTransaction or childIds threw.
			Closeables.close(templateIds, txn);
		}
	}
	
	/*
	 * <template pattern="/some/path">
	 * 	<etag>optional</etag>
	 * 	<!-- -or- -->
	 * 	<etag>...query under test...</etag>
	 * 	<handler-1 .../>
	 * 	<handler-2 .../>
	 * 	...
	 * 	<handler-N .../>
	 * </template>
	 */
	private void render(Transaction txn, CompoundPrincipal principal, X3PBuilder xml, ResourceTemplate template) {
		URITemplate pattern = template.uriTemplate();
		X3PBuilder.AttributeBuilder attrs = X3PBuilder.attributes();
		attrs.attribute("pattern", pattern.toString());
		// priority is written only when above zero, so a template with priority 0 gets just its
		// pattern.
		if( pattern.priority() > 0 )
			attrs.attribute("priority", PrimitiveTypes.valueOf(Integer.valueOf(pattern.priority()), String.class));
		xml.startElement(ResourceTemplatesProfile.TEMPLATE, attrs.build());
		
		ResourceHandler etag = template.etag();
		// No etag handler means no etag element; an etag with empty content gives an empty
		// element; otherwise the content becomes the element text.
		if( etag != null ) {
			if( NullOrEmpty.nullOrEmpty(etag.content()))
				xml.element(ResourceTemplatesProfile.ETAG);
			else 
				xml.element(ResourceTemplatesProfile.ETAG, null, etag.content());
		}
		
		Iterable<TenantIdentifier> handlerIds = null;
		try {
			// Handler ids are children of the template id; this iterable is closed here, while the
			// caller's transaction stays open for the next template.
			handlerIds = templates.childIds(txn, principal, template.id());
			for( TenantIdentifier handlerId : handlerIds ) {
				ResourceHandler handler = handlers.entity(txn, principal, handlerId);
				render(txn, principal, xml, handler);
			}
		} finally {
			Closeables.close(handlerIds);
		}
		
		xml.endElement(ResourceTemplatesProfile.TEMPLATE);
	}
	
	/*
	 * <handler method="POST" type="Content/Type-3" accept="acceptable/content-type-2, acceptable/content-type-1">
	 * 	<parameter name="" type="" source="" aliasing="" .../> 
	 * 	...
	 * 	<parameter .../>
	 * 	<content>...some-content...</content>
	 * </handler>
	 */
	private void render(Transaction txn, CompoundPrincipal principal, X3PBuilder xml, ResourceHandler handler) {
		X3PBuilder.AttributeBuilder attrs = X3PBuilder.attributes();
		
		String method = handler.method();
		// method is left out when null or GET, so a plain GET handler has no method attribute.
		if( null != method && ! HttpMethod.GET.equals(method) )
			attrs.attribute("method", method);
		String type = handler.contentType();
		// type is left out only when the content type is exactly "json/query".
		if( ! "json/query".equals(type) ) attrs.attribute("type", type);
		String[] accept = handler.acceptableTypes();
		// Several accepted types are joined as comma separated values, e.g. two types become one
		// attribute value.
		if( ! NullOrEmpty.nullOrEmpty(accept) )
			attrs.attribute("accept", CommaSeparatedValues.string(accept));
		
		SecurityConstraint securityConstraint = handler.securityConstraint();
		// Only the NONE constraint is written; any other constraint leaves the attribute out.
		if( null != securityConstraint && SecurityConstraint.NONE == securityConstraint )
			attrs.attribute("security-constraint", SecurityConstraint.NONE.toString());
		int pageSize = handler.itemsPerPage();
		// Unlike the module, a handler writes page-size for zero too, e.g. 0 gives page-size="0",
		// and only a negative count leaves it out.
		if( pageSize >= 0 )
			attrs.attribute("page-size", PrimitiveTypes.valueOf(Integer.valueOf(pageSize), String.class));
		
		xml.startElement(ResourceTemplatesProfile.HANDLER, attrs.build());
		
		for( ResourceParameter parameter : handler.parameters() )
			render(txn, principal, xml, parameter);
		
		// The content element is always written, after all parameter elements.
		xml.element(ResourceTemplatesProfile.CONTENT, null, handler.content());
		xml.endElement(ResourceTemplatesProfile.HANDLER);
	}
	
	/*
	 * <parameter name="" aliasing="" access="" .../>
	 */
	private void render(Transaction txn, CompoundPrincipal principal, X3PBuilder xml, ResourceParameter parameter) {
		X3PBuilder.AttributeBuilder attrs = X3PBuilder.attributes();
		
		attrs.attribute("name", parameter.bindName());
		// originalName falls back to the bind name, so aliasing is filled even for a parameter
		// with no alias.
		attrs.attribute("aliasing", parameter.originalName());
		// The kind is written in lower case, e.g. HEADER becomes "header".
		attrs.attribute("source", parameter.kind().toString().toLowerCase());
		attrs.attribute("access", parameter.access().toString());
		
		Class<?> type = parameter.primitiveType();
		// The simple class name is used, e.g. java.lang.Integer is written as "Integer"; String
		// leaves type out.
		if( String.class != type ) attrs.attribute("type", type.getSimpleName());
		
		xml.element(ResourceTemplatesProfile.PARAMETER, attrs.build());
	}

	private final EntityStorage<TenantIdentifier, ResourceModule> modules;
	private final EntityStorage<TenantIdentifier, ResourceTemplate> templates;
	private final EntityStorage<TenantIdentifier, ResourceHandler> handlers;
}
