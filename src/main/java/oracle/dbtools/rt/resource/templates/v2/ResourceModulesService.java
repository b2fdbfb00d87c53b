/*
 * Exports and imports all resource modules and OAuth scopes as one zip archive at a fixed path.
 * GET writes each module's XML and each scope's content as an entry named by a file extension per
 * kind. PUT walks the archive entries and picks a reader by that extension. It stores each entry
 * with overwrite, so an import replaces entities with the same identity. The extensions written on
 * export are the ones matched on import, so changing one affects both directions.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.common.util.ZipBuilder;
import oracle.dbtools.common.x3p.X3PFactory;
import oracle.dbtools.common.x3p.X3PReader;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.home.StoreMode;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityTreeStorage;
import oracle.dbtools.rt.oauth.OAuthProfile;
import oracle.dbtools.rt.oauth.scope.Scope;
import oracle.dbtools.rt.oauth.scope.ScopeReader;
import oracle.dbtools.rt.oauth.scope.Scopes;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.HttpResources;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(provides=ResourceDispatcher.class)
public class ResourceModulesService extends RequestHandler {
	public ResourceModulesService() {
		super(META_DATA);
	}
	
	@Override
	protected Entity get(RequestEntity request) throws IOException {
		InputStream zipStream = compressedResourceModules(request.principal());
		// The response is sent as an attachment named resources.zip.
		return entity(zipStream, headers(HttpHeader.CONTENT_TYPE, ContentTypes.ZIP, "Content-Disposition", "attachment; filename=resources.zip"));
	}
	
	@Override
	protected Entity put(RequestEntity request) throws IOException {
		// Only zip and java archive request bodies are taken.
		Requests.acceptable(request, ZIP_MEDIA_TYPE, JAR_MEDIA_TYPE);
		create(request.principal(), request.contentType(), request.body());
		return HttpResources.NO_CONTENT;
	}
	
	private InputStream cdata(InputStream content) throws IOException {
		// The module XML is parsed and serialized again with the default serialization before it
		// goes into the archive.
		X3PReader r = X3PFactory.newReader(content);
		return X3PFactory.newStream(r, ResourceTemplatesProfile.DEFAULT_SERIALIZATION);
	}

	private InputStream compressedResourceModules(CompoundPrincipal p) throws IOException {
		ZipBuilder zip = ZipBuilder.builder();
		
		Iterable<ResourceModule> resourceModules = null;
		Iterable<Scope> scopes = null;
		Transaction txn = null;
		try {
			txn = modules.newTransaction(p);
			
			resourceModules = modules.modules(null, p);
			for( ResourceModule module : resourceModules ) {
				String name = name(module);
				// Each module is rendered by the module store under its own call, then added as
				// name plus the module extension.
				zip.addEntry(name, cdata(modules.content(p, module)));
			}
			//scopes are all at root
			scopes = this.scopes.entities(null, p); 
			for( Scope scope : scopes ) {
				String name = name(scope);
				zip.addEntry(name, scope.content());
			}
		} finally {
			Closeables.close(scopes, resourceModules, txn);
		}
		
		return zip.build();
	}
	
	private void create(CompoundPrincipal p, ContentType contentType, InputStream content) throws IOException {
		ZipInputStream zip = null;
		try {
			zip = new ZipInputStream(content);
			// One wrapper is shared by all entries, so storing an entry cannot close the archive
			// before the next getNextEntry.
			InputStream dontClose = new IgnoreClose(zip);
			
			// getNextEntry places the stream at the start of that entry's data, so each store
			// reads only the current entry.
			for(ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				ContentType entryContentType = contentType(entry);
				// Entries whose names end in neither extension are logged and skipped rather than
				// failing the import.
				if( null == entryContentType ) {
					LOG.fine("Ignoring resource named: " + entry.getName());
					continue;
				}
				create(p, entryContentType, dontClose, StoreMode.OVERWRITE);
			}			
		} finally {
			Closeables.close(zip);
		}
	}

	private ContentType contentType(ZipEntry entry) {
		String name = entry.getName();
		// Matching is by name suffix only, e.g. "orders.ormx" is a module, "read.orsj" is a scope
		// and "notes.txt" gives null.
		if( name.endsWith(MODULE_FILE_EXTENSION)) 
			return ResourceTemplatesProfile.MEDIA_TYPE;
		if( name.endsWith(SCOPE_FILE_EXTENSION))
			return OAuthProfile.OAUTH_SCOPE_JSON;
		return null;
	}
	
	private void create(CompoundPrincipal p, ContentType contentType, InputStream content, StoreMode mode) throws IOException {
		if( ResourceTemplatesProfile.MEDIA_TYPE.matches(contentType) )
			storage.store(p, null, content, entityGraphReader(), mode);
		else if( OAuthProfile.OAUTH_SCOPE_JSON.matches(contentType) )
			storage.store(p, null, content, scopesReader(), mode);
		else throw new IllegalStateException();
	}
	
	private String name(ResourceModule module) {
		return module.name() + MODULE_FILE_EXTENSION;
	}
	
	private String name(Scope scope) {
		return scope.name() + SCOPE_FILE_EXTENSION;
	}
	
	private TreeReader<TenantEntity> scopesReader() {
		return new ScopeReader();
	}
	
	protected TreeReader<TenantEntity> entityGraphReader() {
		return new ResourceModuleReader(validator);
	}
	
	@Reference
	protected Validator validator;
	@Reference
	private ResourceModules modules;
	@Reference
	private Scopes scopes;
	@Reference
	private TenantEntityTreeStorage storage;
	
	/**
	 * Passes reads through to the zip stream but makes close do nothing.
	 */
	private final class IgnoreClose extends FilterInputStream {
		private IgnoreClose(InputStream in) { super(in); }
		
		@Override public void close() throws IOException { }
	}
	
	/**
	 * The export path is the template collection path followed by exports.zip.
	 */
	public static final String PATH = ResourceTemplatesProfile.URI_TEMPLATES.collection().encode() + "exports.zip";
	public static final URITemplate URI_TEMPLATE = new URITemplate(ResourceModulesService.PATH);
	
	/**
	 * GET and PUT on the export path are both registered as secured methods.
	 */
	static final RequestHandlerMetaData META_DATA = secureService(ResourceModulesService.PATH.toString(), HttpMethod.GET, HttpMethod.PUT);
	
	static final ContentType ZIP_MEDIA_TYPE = ContentType.contentType(ContentTypes.ZIP); 
	private static final ContentType JAR_MEDIA_TYPE = ContentType.contentType("application/java-archive"); 
	
	private static final String MODULE_FILE_EXTENSION = ".ormx";
	private static final Log LOG = Log.get(ResourceModulesService.class);
	private static final String SCOPE_FILE_EXTENSION = ".orsj";
}
