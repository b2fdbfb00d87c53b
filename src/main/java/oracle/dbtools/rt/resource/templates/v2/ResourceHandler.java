/*
 * Keeps what one resource template does for one request method, as a persistent tenant entity
 * whose parent is its template, linked through templateId. Values come in through the setters, or
 * through the builder, which fills only method and content. ResourceTemplate reads inbound() to
 * bind request values and parameters() to find which URI parameters are claimed explicitly, and
 * its etag() builds a handler of this type under a reserved method name.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.util.ArrayList;
import java.util.List;

import com.sleepycat.persist.model.DeleteAction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityBase;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.web.SecurityConstraint;

/**
 * What a template does for one method: the generator type of its content (json/query by default),
 * the content, its parameters, the media types it accepts, its security constraint and page size
 * (-1 when the module's applies).
 */
@Entity(version = 2)
public class ResourceHandler extends TenantEntityBase implements TenantEntity {

	/**
	 * Every call sets a field on one held instance, so build() returns that same object each time,
	 * and later builder calls still change it.
	 */
	public static final class ResourceHandlerBuilder {

		public ResourceHandlerBuilder method(String method) {
			handler.method = method;
			return this;
		}

		public ResourceHandlerBuilder content(String content) {
			handler.content = content;
			return this;
		}

		public ResourceHandler build() {
			return handler;
		}

		private final ResourceHandler handler = new ResourceHandler();
	}

	public static ResourceHandlerBuilder builder() {
		return new ResourceHandlerBuilder();
	}

	@Override
	public TenantIdentifier parentId() {
		return templateId;
	}

	@Override
	public void parentId(TenantIdentifier id) {
		this.templateId = id;
	}

	public String method() {
		return method;
	}

	public void method(String method) {
		this.method = method;
	}

	public String content() {
		return content;
	}

	public void content(String content) {
		this.content = content;
	}

	/**
	 * An unset content type reads as json/query, and setting null brings that default back.
	 */
	public String contentType() {
		return contentType == null ? DEFAULT_TYPE : contentType;
	}

	public void contentType(String contentType) {
		this.contentType = contentType;
	}

	public String[] acceptableTypes() {
		return acceptableTypes;
	}

	public void acceptableTypes(String[] acceptableTypes) {
		this.acceptableTypes = acceptableTypes;
	}

	public SecurityConstraint securityConstraint() {
		return securityConstraint;
	}

	public void securityConstraint(SecurityConstraint securityConstraint) {
		this.securityConstraint = securityConstraint;
	}

	public int itemsPerPage() {
		return itemsPerPage;
	}

	public void itemsPerPage(int itemsPerPage) {
		this.itemsPerPage = itemsPerPage;
	}

	/**
	 * Copies the list into a new array on each call, so reordering or replacing entries of the
	 * array leaves the handler's list as it was; duplicates added through parameter() are kept.
	 */
	public ResourceParameter[] parameters() {
		return parameters.toArray(new ResourceParameter[parameters.size()]);
	}

	public void parameter(ResourceParameter parameter) {
		parameters.add(parameter);
	}

	/**
	 * The parameters that bring values in (IN and INOUT).
	 */
	public Iterable<ResourceParameter> inbound() {
		// Builds a new list on each call, and any access other than OUT counts as inbound.
		List<ResourceParameter> inbound = new ArrayList<ResourceParameter>();
		for (ResourceParameter parameter : parameters) {
			if (parameter.access() != ParameterAccess.OUT) {
				inbound.add(parameter);
			}
		}
		return inbound;
	}

	/**
	 * Deleting the parent template also deletes its handlers.
	 */
	@SecondaryKey(relate = Relationship.MANY_TO_ONE, relatedEntity = ResourceTemplate.class, onRelatedEntityDelete = DeleteAction.CASCADE)
	private TenantIdentifier templateId;
	private String method;
	private String content;
	private String contentType;
	private String[] acceptableTypes;
	/**
	 * Has no default here, so it stays null until set.
	 */
	private SecurityConstraint securityConstraint;
	private int itemsPerPage = -1;
	private List<ResourceParameter> parameters = new ArrayList<ResourceParameter>();

	private static final String DEFAULT_TYPE = "json/query";
}
