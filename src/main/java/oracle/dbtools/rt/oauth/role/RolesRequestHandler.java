/*
 * Serves a read-only feed of the roles visible to the request's principal, each item a one-column
 * row holding the role's name. Reading an entity graph, which collection handlers use for request
 * bodies, is refused with a method-not-allowed error that names GET as the only allowed method.
 */
package oracle.dbtools.rt.oauth.role;

import java.util.Iterator;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.oauth.OAuthProfile;
import oracle.dbtools.rt.resource.collection.FeedItem;
import oracle.dbtools.rt.resource.collection.tenants.TenantEntityCollectionRequestHandler;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.WebException;

@Service(provides={ResourceDispatcher.class})
public class RolesRequestHandler extends TenantEntityCollectionRequestHandler {

	@Reference private Roles roles;
	
	private static final String NAME = "name";
	
	public RolesRequestHandler() {
		super(OAuthProfile.ROLE_URI_TEMPLATES, OAuthProfile.OAUTH_ROLE_JSON);
	}
	
	@Override
	protected Iterator<FeedItem> items(final RequestEntity request) {
		// The roles iterable is kept in a local so that it can be closed along with the iterator
		// returned below.
		Iterable<Role> roles = this.roles.entities(null, request.principal());
		Iterable<FeedItem> items = Iterables.transform(roles, new Transform<Role,FeedItem>() {
			@Override
			public FeedItem apply(final Role role) {
				return new FeedItem() {
		
					@Override
					public String id() {
						// Role items carry no identifier, only their name.
						return null;
					}

					@Override
					public ResultRow item() {
						return ResultRows.row(new String[]{NAME}, new Object[]{role.name()});
					}
				};
			}
		});
		return Iterators.alsoClose(items.iterator(), roles);
	}
	
	@Override
	protected TreeReader<TenantEntity> entityGraphReader() {
		throw notSupported();
	}
	
	private static WebException notSupported() {
		// Throws the error itself instead of returning it, so entityGraphReader ends here.
		throw WebException.methodNotAllowed(Iterables.iterable(HttpMethod.GET.method()));
	}
}
