/*
 * Serves the collection of OAuth scopes visible to the request's principal and parses scope bodies
 * through ScopeReader. Listing turns each scope into a feed item whose id is built by
 * TenantIdentifiers from the principal and the scope's id, and whose row has name, title and
 * description columns. The scopes iterable is closed when the returned iterator is closed. The
 * handler is registered both as a resource dispatcher and under its own class, so other services
 * can look it up directly.
 */
package oracle.dbtools.rt.oauth.scope;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.oauth.OAuthProfile;
import oracle.dbtools.rt.resource.collection.FeedItem;
import oracle.dbtools.rt.resource.collection.tenants.TenantEntityCollectionRequestHandler;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(provides={ResourceDispatcher.class, ScopesRequestHandler.class})
public class ScopesRequestHandler extends TenantEntityCollectionRequestHandler {

	@Reference private Scopes scopes;
	
	private static final String NAME = "name";
	private static final String TITLE = "title";
	private static final String DESCRIPTION = "description";
	
	@Override
	public Entity get(RequestEntity request) throws IOException {
		return super.get(request);
	}
	
	public ScopesRequestHandler() {
		super(OAuthProfile.SCOPE_URI_TEMPLATES, OAuthProfile.OAUTH_SCOPE_JSON);
	}
	
	@Override
	protected Iterator<FeedItem> items(RequestEntity request) {
		Iterable<Scope> scopes = this.scopes.scopes(null, request.principal());
		Iterable<FeedItem> items = Iterables.transform(scopes, new Transform<Scope,FeedItem>() {
			@Override
			public FeedItem apply(final Scope scope) {
				return new FeedItem() {
		
					@Override
					public String id() {
						// The id is computed on each call from the request's principal and the
						// scope's own id.
						return TenantIdentifiers.string(request.principal(), scope.id()	);
					}

					@Override
					public ResultRow item() {
						return ResultRows.row(new String[]{NAME, TITLE, DESCRIPTION}, new Object[]{scope.name(), scope.title(), scope.description()});
					}
				};
			}
		});
		return Iterators.alsoClose(items.iterator(), scopes);
	}
	
	@Override
	protected TreeReader<TenantEntity> entityGraphReader() {
		// A new ScopeReader is made on each call; its read step also validates the parsed scope.
		return new ScopeReader();
	}
}
