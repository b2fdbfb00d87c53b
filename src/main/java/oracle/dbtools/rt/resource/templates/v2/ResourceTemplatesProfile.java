/*
 * Fixed names shared by the reader, the writer and the request handlers: the collection's URIs,
 * its media type, the namespace and the qualified element names of the module document. The class
 * cannot be instantiated.
 */
package oracle.dbtools.rt.resource.templates.v2;

import javax.xml.namespace.QName;

import oracle.dbtools.common.x3p.X3PPath;
import oracle.dbtools.common.x3p.X3PWriterOptions;
import oracle.dbtools.rt.resource.collection.CollectionUriTemplates;
import oracle.dbtools.rt.web.ContentType;

/**
 * Where the resource modules are served, and their XML: a module element holding template
 * elements, each holding an optional etag element and handler elements, each holding parameter
 * elements and a content element.
 */
public abstract class ResourceTemplatesProfile {

	public static final String NAMESPACE = "http://xmlns.oracle.com/apex/resource-template";

	/**
	 * Modules are served as a collection under "rt/modules/".
	 */
	public static final CollectionUriTemplates URI_TEMPLATES = new CollectionUriTemplates("rt/modules/");

	public static final ContentType MEDIA_TYPE = ContentType.contentType("application/xml");

	/**
	 * Qualified by the namespace; the reader compares local names only, so elements with these
	 * local names in any namespace are read.
	 */
	public static final QName MODULE = new QName(NAMESPACE, "module");
	public static final QName TEMPLATE = new QName(NAMESPACE, "template");
	public static final QName ETAG = new QName(NAMESPACE, "etag");
	public static final QName HANDLER = new QName(NAMESPACE, "handler");
	public static final QName PARAMETER = new QName(NAMESPACE, "parameter");
	public static final QName CONTENT = new QName(NAMESPACE, "content");

	/**
	 * The module element of a document.
	 */
	public static final X3PPath MODULE_PATH = X3PPath.path(MODULE);

	public static final X3PWriterOptions DEFAULT_SERIALIZATION = new X3PWriterOptions(true, true);

	/**
	 * Private, so the class only holds constants.
	 */
	private ResourceTemplatesProfile() {
	}
}
