/*
 * Keeps a URI pattern with its priority, its owning module and an optional ETag query, and turns a
 * request into the named values a handler binds. uriTemplate() builds a template from pattern and
 * priority, and implicitParameterNames() finds the URI parameters that no handler parameter
 * claims. inboundValues() puts those raw values, the handler's declared inbound parameters, the
 * current user and the paging values into one ordered map, where each later put replaces an
 * earlier binding of the same name. etagQuery() sets etagType, which etag() reads to build or
 * leave out the ETag handler.
 */
package oracle.dbtools.rt.resource.templates.v2;

import com.sleepycat.persist.model.DeleteAction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Collections;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityBase;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.paging.Pagination;
import oracle.dbtools.rt.uri.HasURITemplate;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.uri.ValidURITemplate;
import oracle.dbtools.rt.validation.NotNull;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.WebException;

@Entity
public class ResourceTemplate extends TenantEntityBase implements HasURITemplate, TenantEntity {
	
	/**
	 * NONE means no ETag handler, HASH means one with empty content, and QUERY means one whose
	 * content is the ETag query.
	 */
	public enum ETagType { HASH, NONE, QUERY }
	
	@Override
	public TenantIdentifier parentId() { return moduleId; }
	@Override
	public void parentId(TenantIdentifier id) { this.moduleId = id; }
	@Override
	public URITemplate uriTemplate() {
		// Without a pattern there is no template; inboundValues and implicitParameterNames use the
		// result with no null check, so they need a pattern.
		if( pattern == null ) return null;
		return new URITemplate(pattern, priority);
	}
	
	/*
	 * <template pattern="/some/path">
	 * 	<etag>optional</etag>
	 * -or-
	 * 	<etag>...insert query under test here...</etag>
	 * 	<handler-1 .../>
	 * 	<handler-2 .../>
	 * 	...
	 * 	<handler-N .../>
	 * </template>
	 * 	
	 */
	
	public ResourceHandler etag() {
		// Builds a new handler on each call; for HASH the content stays the empty string.
		String content = "";
		switch( etagType ) {
		case NONE:	return null;
		case QUERY:	content = etagQuery; break;
		default: break;
		}
		ResourceHandler.ResourceHandlerBuilder b = ResourceHandler.builder();
		b.method(ETAG_METHOD);
		b.content(content);
		return b.build();
	}
	public String etagQuery() {
		return etagQuery;
	}
	public void etagQuery(String query) {
		// The type follows the query: null gives NONE, whitespace such as "  " gives HASH, and any
		// other text gives QUERY. The type is NONE until this is called, so etag() returns null.
		etagQuery = query;
		if( null == query ) 					etagType = ETagType.NONE;
		else if( query.trim().isEmpty() ) 		etagType = ETagType.HASH;
		else									etagType = ETagType.QUERY;
	}
	public ETagType etagType() {
		return etagType;
	}
	
	/**
	 * Retrieves inbound values based on declared parameters found in {@link ResourceHandler inbound}, based on http headers and uri parameter values found in uri.
	 * Based also on built in parameters such as:
	 * <ul>
	 * <li>page_offset
	 * <li>row_offset
	 * <li>row_count
	 * <li>page_size
	 * <li>current_user
	 * </ul>
	 * 
	 * @param handler
	 * @param itemsPerPage
	 * @param uri
	 * @param headers
	 * @return map of inbound values.
	 */
	public Map<String,Object> inboundValues(ResourceHandler handler, int itemsPerPage, String uri, EntityHeaders headers) {
		URITemplate template = uriTemplate();
		Map<String, String> params = template.decode(uri);
		Map<String, Object> bindings = new LinkedHashMap<>();
		
		// URI parameters that no handler parameter claims are bound under their own names as raw
		// strings, or as null when absent.
		Set<String> implicit = implicitParameterNames(handler);
		for( String name : implicit )
			bindings.put(name, params.get(name));

		// Declared parameters are looked up by originalName and stored under bindName after
		// conversion to their primitive type. A header parameter is bound only when its header is
		// present; a URI parameter is always bound, even as null.
		for( ResourceParameter binding : handler.inbound() ) {
			String value;
			if( ResourceParameter.Kind.HEADER.equals(binding.kind()) ) {
				EntityHeader header = headers.header(binding.originalName());
				if( header != null ) {
					value = header.value();
					Object primitive = PrimitiveTypes.valueOf(value, binding.primitiveType());
					bindings.put(binding.bindName(), primitive);
				}
			} else {
				value = params.get(binding.originalName());
				Object primitive = PrimitiveTypes.valueOf(value, binding.primitiveType());
				bindings.put(binding.bindName(), primitive);
			}
		}
		
		//built-ins, i.e.:
		//x-apex-user 	:current_user
		EntityHeader currentUser = headers.header("X-APEX-USER");
		// Put after the declared parameters, so it replaces any parameter already bound as
		// current_user.
		if( currentUser != null ) bindings.put(CURRENT_USER, currentUser.value());
		
		//inject built in parameters based on the number of items that the caller can handle in the current page.
		bindings.put("page_size", itemsPerPage);
		
		// The page offset comes from the page_offset URI parameter, else from the
		// X-APEX-PAGE-OFFSET header, else it is 0. Text that fails to convert to a long gives a
		// bad request.
		long pageOffset = 0;
		String text = params.get("page_offset");
		if( NullOrEmpty.nullOrEmpty(text) ) {
			EntityHeader pageHeader = headers.header("X-APEX-PAGE-OFFSET");
			if( pageHeader != null ) text = pageHeader.value();
		}
		if( !NullOrEmpty.nullOrEmpty(text) ) {
			try {
				pageOffset = PrimitiveTypes.valueOf(text, Long.class);
			} catch(NumberFormatException e) {
				throw WebException.badRequest(Reason.reason("page.offset", new TranslatableMessage(ResourceTemplateMessages.class, "ReTargetingDispatcher.1", "page offset must be a number")));
			}
		}
		// Row offset and row count come from the page offset and the itemsPerPage passed in, not
		// from the handler's own itemsPerPage.
		long rowOffset = Pagination.rowOffset(pageOffset, itemsPerPage);
		long rowCount = Pagination.rowCount(pageOffset, itemsPerPage);
		
		// Put last, so these replace any declared or implicit parameter of the same name, as
		// page_size does.
		bindings.put("row_offset", rowOffset);
		bindings.put("row_count", rowCount); 
		bindings.put("page_offset", pageOffset);
		return bindings;
	}
	public void pattern(String pattern) { this.pattern = pattern; }
	public void priority(int priority) { this.priority = priority; }
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ResourceTemplate [pattern=");
		builder.append(pattern);
		builder.append(", priority=");
		builder.append(priority);
		builder.append(", etagQuery=");
		builder.append(etagQuery);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Example: template parameters {id, name} and one handler parameter whose originalName is id
	 * give {name}, in template order.
	 */
	Set<String> implicitParameterNames(ResourceHandler handler) {
		URITemplate template = uriTemplate();
		Set<String> implicit = new LinkedHashSet<>();
		implicit.addAll(template.parameters());
		Iterator<String> explicit = explicitParameters(handler);
		Collections.removeAll(implicit, explicit);
		return implicit;
	}
	
	private Iterator<String> explicitParameters(ResourceHandler handler) {
		// inboundValues reads URI values by originalName, so that name is what claims a URI
		// parameter.
		return Iterators.transform(Iterators.iterator(handler.parameters()), new Transform<ResourceParameter, String>() {
			@Override
			public String apply(ResourceParameter parameter) {
				return parameter.originalName();
			}});
	}
	
	private ETagType etagType = ETagType.NONE;
	@SecondaryKey(relate=Relationship.MANY_TO_ONE, relatedEntity= ResourceModule.class, onRelatedEntityDelete= DeleteAction.CASCADE)
	private TenantIdentifier moduleId;
	/**
	 * Many-to-one, so several templates may share one pattern.
	 */
	@SecondaryKey(relate=Relationship.MANY_TO_ONE)
	@ValidURITemplate @NotNull
	private String pattern;
	private int priority;
	private String etagQuery;
	
	private static final String CURRENT_USER = "current_user";
	/**
	 * Reserved method name that marks the handler etag() builds.
	 */
	private static final String ETAG_METHOD = "__ETAG__";
}
