/*
 * Builds a Scope from a JSON request body, copying the name, title, description, required roles
 * and modules properties, then runs the shared Validator over the result before handing back the
 * tree. Property names not matched in processProperty are ignored.
 */
package oracle.dbtools.rt.oauth.scope;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Tree;
import oracle.dbtools.rt.home.EntityReaderBase;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.json.JSONArray;
import oracle.dbtools.rt.json.JSONProperty;
import oracle.dbtools.rt.json.JSONValue;
import oracle.dbtools.rt.validation.Validator;

public class ScopeReader extends EntityReaderBase<TenantEntity, Scope> {

	/**
	 * Validated as a client is: a scope without a name is a bad request.
	 */
	@Override
	public Tree<TenantEntity> read(CompoundPrincipal principal, InputStream content) throws IOException {
		Tree<TenantEntity> tree = super.read(principal, content);
		// Validation runs only after every property has been copied, so it sees the complete
		// scope.
		ServiceLocator.acquire(Validator.class).check(tree.node());
		return tree;
	}

	@Override
	protected Scope newEntity() {
		return new Scope();
	}

	@Override
	protected void processProperty(CompoundPrincipal principal, Scope scope, String name, JSONProperty prop) {
		
		if("name".equals(name)) {
			scope.name(string(prop));
		}
		else if("title".equals(name)) {
			scope.title(string(prop));
		}
		else if("roles".equals(name)) {
			JSONValue<?> value = prop.value();
			// The value is cast to a JSON array and each element to String, so a roles value that
			// is not an array of strings fails with a ClassCastException; modules below behaves
			// the same way.
			JSONArray array = (JSONArray)value.value();
			for(JSONValue<?> item : array.values()) {
				scope.requiredRole((String)item.value());
			}
		}
		else if("description".equals(name)) {
			scope.description(string(prop));
		}
		else if("modules".equals(name)) {
			JSONValue<?> value = prop.value();
			JSONArray array = (JSONArray)value.value();
			for(JSONValue<?> item : array.values()) {
				scope.module((String)item.value());
			}
		}
	}

	
}
