/*
 * Derives roles from the caller's scopes. Every required role name of every scope goes into a
 * TreeSet, which drops duplicates and sorts the names, and each name then becomes a Role.
 */
package oracle.dbtools.rt.oauth.role;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.oauth.scope.Scope;
import oracle.dbtools.rt.oauth.scope.Scopes;

/**
 * The roles that the caller's scopes require, each once, by name.
 */
@Service
public class Roles {

	public Iterable<Role> entities(Transaction txn, CompoundPrincipal principal) {
		// For example, one scope requiring "b" and "a" and another requiring "a" yield the Roles a
		// then b.
		Set<String> names = new TreeSet<String>();
		for (Scope scope : scopes.entities(txn, principal)) {
			for (String role : scope.requiredRoles()) {
				names.add(role);
			}
		}
		List<Role> roles = new ArrayList<Role>();
		for (String name : names) {
			roles.add(new Role(name));
		}
		return roles;
	}

	@Reference
	private Scopes scopes;
}
