/*
 * Stores resource templates and resolves request paths and HTTP methods to templates and their
 * handlers. Create, read and delete calls go to a tenant storage delegate created in activate,
 * together with secondary indexes by pattern and by module id, so activate must run first. Path
 * lookup keeps only published modules whose prefix fits the path. It then walks each module's
 * templates with the module prefix prepended and lets URITemplates choose among them. Handler
 * lookup uses the handlers provider's index by template and collects the methods it sees, so a
 * miss can be reported as method not allowed.
 */
package oracle.dbtools.rt.resource.templates.bdb;

import com.sleepycat.persist.SecondaryIndex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.M2NIterator;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.util.Selectors;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.home.DataStore;
import oracle.dbtools.rt.home.DataStores;
import oracle.dbtools.rt.home.StoreMode;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.home.tenants.TenantStorageDelegate;
import oracle.dbtools.rt.resource.templates.v2.HasResourceTemplates;
import oracle.dbtools.rt.resource.templates.v2.ResourceHandler;
import oracle.dbtools.rt.resource.templates.v2.ResourceModule;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplate;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplatesProvider;
import oracle.dbtools.rt.uri.URITemplates;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.WebException;

/** Store instance of class {@link ResourceTemplatesProvider}. */
@Service(provides = {BDBResourceTemplatesProvider.class, ResourceTemplatesProvider.class, HasResourceTemplates.class})
public class BDBResourceTemplatesProvider implements ResourceTemplatesProvider, HasResourceTemplates {

    @Override
    public Iterable<TenantIdentifier> childIds(Transaction txn, CompoundPrincipal principal, TenantIdentifier id) {
        return templates.childIds(txn, principal, id);
    }

    @Override
    public void delete(Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId) {
        templates.delete(txn, principal, entityId);
    }

    @Override
    public void deleteChildren(Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId) {
        templates.deleteChildren(txn, principal, entityId);
    }

    @Override
    public Iterable<ResourceTemplate> entities(Transaction txn, CompoundPrincipal principal) {
        return templates.entities(txn, principal);
    }

    @Override
    public ResourceTemplate entity(Transaction txn, CompoundPrincipal principal, TenantIdentifier entityId) {
        return templates.entity(txn, principal, entityId);
    }
    @Override
    public ResourceTemplate exists(Transaction txn, CompoundPrincipal principal, ResourceTemplate instance) {
    	
   	     // The pattern index returns one template stored under the same URI pattern string, or
   	     // null. A found template is returned only if TenantIdentifiers.sameParent accepts it
   	     // together with the instance.
   	     ResourceTemplate existing = templateByPattern.get(DataStores.unwrap(txn),instance.uriTemplate().toString(), null);
    	
    	
       	if (TenantIdentifiers.sameParent(existing,instance)) {
    			return existing;
    	}
    	return null;
    }
    @Override
    public ResourceModule module(CompoundPrincipal principal, ResourceTemplate template) {
        // No transaction is passed, and the module is found through the template's parent id.
        return modules.entity(null, principal, template.parentId());
    }

    @Override
    public Transaction newTransaction(CompoundPrincipal principal) {
        return store.newTransaction();
    }

    @Override
    public ResourceHandler resourceHandler(CompoundPrincipal principal, TenantIdentifier templateId, String method) {
        // handler() fills availableMethods only when nothing matches, because it stops at the
        // first match. An empty list means the template has no handlers, so null is returned
        // instead of an error. For example, a template with GET and POST handlers asked for PUT
        // throws method-not-allowed listing GET and POST.
        final List<String> availableMethods = new ArrayList<>();
        final ResourceHandler handler = handler(templateId, method, availableMethods);
        if ((handler == null) && (!availableMethods.isEmpty())) {
            throw WebException.methodNotAllowed(availableMethods);
        }
        return handler;
    }

    @Override
    public ResourceTemplate resourceTemplate(CompoundPrincipal principal, ResourceHandler handler) {
        // Loads the template through the handler's parent id and the module through the template's
        // parent id. It then rewrites the template's pattern with the module prefix: prefix "/hr/"
        // and template "emp/" give "/hr/emp/".
        final ResourceTemplate template = templates.entity(null, principal, handler.parentId());
        final ResourceModule module = modules.entity(null, principal, template.parentId());
        return uriPrefix(module.uriPrefix(), template);
    }

    @Override
    public ResourceTemplate resourceTemplate(CompoundPrincipal principal, String path) {
        Iterable<ResourceModule> modules = null;
        Iterator<ResourceTemplate> templates = null;
        // The transaction is created here, is used to read both modules and templates, and is
        // passed to close after the two iterators that read under it.
        final Transaction txn = store.newTransaction();
        try {
            modules = this.modules.entities(txn, principal);
            // Keeps only modules that are published and whose URI prefix is empty or begins the
            // path.
            modules = Iterables.select(modules, Selectors.and(PUBLISHED_MODULES, new PathMatchesPrefix(path)));
            // Yields, module by module, the templates that URITemplates.choose accepts for the
            // path. choose is then applied again across all modules, and the first result is
            // returned.
            templates = new MatchingTemplatesForModule(Iterators.iterator(modules), txn, path);
            return Iterables.first(URITemplates.choose(templates, path));
        } finally {
            Closeables.close(templates, modules, txn);
        }
    }

    @Override
    public ResourceTemplate store(StoreMode storeMode, Transaction txn, CompoundPrincipal principal, ResourceTemplate instance) {
        return templates.store(storeMode, txn, principal, instance);
    }

    @Override
    public String toString() {
        return templates.toString();
    }

    protected void activate(ServiceProperties props) {
        // Unlike the handlers' delegate, this one is given ResourceHandler.class and its
        // "templateId" link field, naming handlers as the child entities of a template.
        templates = new TenantStorageDelegate<>(store, ResourceTemplate.class, ResourceHandler.class, "templateId");
        templateByPattern = templates.getSecondaryIndex(String.class, "pattern");      
        templateByModule = templates.getSecondaryIndex(TenantIdentifier.class, "moduleId");
    }

    /**
     * Returns the {@link ResourceHandler} corresponding to a given resource
     * template id and HTTP method.
     *
     * @param  id    Resource template id.
     * @param  m     HTTP method.
     * @param results Modified to contain all available methods for the resource,
     *                {@code null} if not needed.
     * @return       A {@link ResourceHandler} instance, or {@code null} if no
     *               matching handler is found for the given HTTP method.
     */
    private ResourceHandler handler(TenantIdentifier id, String method, List<String> results) {
        // The same GET default is applied to each stored handler below, so a handler with no
        // method answers both a GET request and a request with no method.
        if (NullOrEmpty.nullOrEmpty(method)) {
            method = HttpMethod.GET.method();
        }
        ResourceHandler handler = null;
        Iterable<ResourceHandler> handlers = null;
        try {
            // No transaction is passed, and the cursor is closed in the finally block.
            handlers = this.handlers.handlersByTemplate(null,id);
            for (final ResourceHandler h : handlers) {
                String handlerMethod = NullOrEmpty.nullOrEmpty(h.method()) ?
                        HttpMethod.GET.method() : h.method();
                // Handlers stored under the _etag marker are left out of the list of available
                // methods. This check compares the raw method exactly, while matching below
                // ignores case.
                if (results != null && !ETAG_METHOD.equals(h.method())) {
                    results.add(handlerMethod);
                }
                // The break leaves results holding only the methods seen before the match. That
                // does not matter, because resourceHandler reads the list only when no handler
                // matched.
                if (handlerMethod.equalsIgnoreCase(method)) {
                    handler = h;
                    break;
                }
            }
        } finally {
            Closeables.close(handlers);
        }
        return handler;
    }

    // Changes the given template in place and returns it. A null or empty prefix leaves the
    // pattern unchanged.
    private static ResourceTemplate uriPrefix(String prefix, ResourceTemplate template) {
        if (!NullOrEmpty.nullOrEmpty(prefix)) {
            template.pattern(prefix + template.uriTemplate());
        }
        return template;
    }

    /** Etag HTTP method. */
    protected static final String ETAG_METHOD = "_etag";
    
  
	// The handlers provider is used only for its index of handlers by template.
	@Reference private BDBResourceHandlersProvider handlers;     
	@Reference private DataStore store;
    // Keyed by the template's pattern string and used by exists.
    private SecondaryIndex<String, TenantIdentifier, ResourceTemplate> templateByPattern;
    // Keyed by module id, and the templates of one module are reached through subIndex.
    private SecondaryIndex<TenantIdentifier, TenantIdentifier, ResourceTemplate> templateByModule;
    private TenantStorageDelegate<ResourceTemplate> templates;
    @Reference private BDBResourceModulesProvider modules;

    // Has no state, so a single shared instance serves every lookup.
    private final static PublishedModules PUBLISHED_MODULES = new PublishedModules();

    /**
     * Iterates over the templates of each module that match the path.
     */

    private final class MatchingTemplatesForModule extends M2NIterator<ResourceModule, ResourceTemplate> {

        /**
         * The caller's transaction is kept and used for the index scan of every module.
         */
        private MatchingTemplatesForModule(Iterator<ResourceModule> src, Transaction txn, String path) {
            super(src);
            this.txn = txn;
            this.path = path;
        }

        @Override
        protected void process(ResourceModule item) {
            Iterable<ResourceTemplate> templates = null;
            // Each module's prefix is prepended to its templates as they are read, so patterns are
            // compared with the full request path.
            final PrefixURITemplate prefix = new PrefixURITemplate(item.uriPrefix());
            try {
                // subIndex on the module id limits the scan to templates whose moduleId is that
                // module. The cursor is closed in the finally block after its matches have been
                // added.
                templates = templateByModule.subIndex(item.id()).entities(
                    DataStores.unwrap(txn), null
                );
                templates = Iterables.transform(templates, prefix);
                for (ResourceTemplate template : URITemplates.choose(templates, path)) {
                    add(template);
                }
            } finally {
                Closeables.close(templates);
            }
        }

        private final String path;
        private final Transaction txn;
    }

    /**
     * Module selector that selects modules whose URI prefix is empty or a prefix of the path.
     */

    private static final class PathMatchesPrefix implements Selector<ResourceModule> {

        public PathMatchesPrefix(String path) {
            this.path = path;
        }

        @Override
        public Boolean apply(ResourceModule module) {
            final String prefix = module.uriPrefix();
            // An empty prefix accepts every path. Prefix "/hr/" accepts "/hr/emp" but not
            // "/fin/x", and the comparison is case-sensitive.
            return (NullOrEmpty.nullOrEmpty(prefix) || path.startsWith(prefix));
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("PathMatchesPrefix [path=");
            builder.append(path);
            builder.append("]");
            return builder.toString();
        }

        private final String path;
    }

    // Applies a fixed module prefix through uriPrefix, so each template it transforms has its
    // pattern rewritten in place.
    private final class PrefixURITemplate implements Transform<ResourceTemplate, ResourceTemplate> {
        private PrefixURITemplate(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public ResourceTemplate apply(ResourceTemplate template) {
            return uriPrefix(prefix, template);
        }

        private final String prefix;
    }

    /**
     * Module selector that ignores unpublished modules.
     */
    private static final class PublishedModules implements Selector<ResourceModule> {
        @Override
        public Boolean apply(ResourceModule module) {
            return module.published();
        }
    }
}
