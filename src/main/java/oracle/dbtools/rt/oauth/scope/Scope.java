/*
 * Holds one OAuth scope as a persistent tenant entity: a unique name, a title, a description, the
 * role names a caller needs and the module names the scope covers. Roles and modules grow only by
 * appending through requiredRole and module, and the getters hand out the lists themselves.
 * content() serializes all of these fields into a stream of JSON text.
 */
package oracle.dbtools.rt.oauth.scope;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityBase;
import oracle.dbtools.rt.json.JSONBuilder;
import oracle.dbtools.rt.json.JSONOptions;
import oracle.dbtools.rt.json.JSONValue;
import oracle.dbtools.rt.validation.NotNull;

/**
 * An OAuth scope: what it protects is open to the users in its required roles.
 */
@Entity(version = 1)
public class Scope extends TenantEntityBase implements TenantEntity {

	public String name() {
		return name;
	}

	public void name(String name) {
		this.name = name;
	}

	public String title() {
		return title;
	}

	public void title(String title) {
		this.title = title;
	}

	public String description() {
		return description;
	}

	public void description(String description) {
		this.description = description;
	}

	public Iterable<String> requiredRoles() {
		return requiredRoles;
	}

	public void requiredRole(String role) {
		// No duplicate check, so a repeated name is kept twice. The same holds for module.
		requiredRoles.add(role);
	}

	public Iterable<String> modules() {
		return modules;
	}

	public void module(String module) {
		modules.add(module);
	}

	/**
	 * The scope as JSON, in the form that ScopeReader reads.
	 */
	public InputStream content() throws IOException {
		// Roles and modules become JSON arrays of strings in list order, so roles admin and dev
		// render as "roles":["admin","dev"].
		List<JSONValue<?>> roles = new ArrayList<JSONValue<?>>();
		for (String role : requiredRoles) {
			roles.add(JSONBuilder.v(role));
		}
		List<JSONValue<?>> moduleNames = new ArrayList<JSONValue<?>>();
		for (String module : modules) {
			moduleNames.add(JSONBuilder.v(module));
		}
		// Keys come out in the order name, title, description, roles, modules, and the two arrays
		// are always present, even when empty.
		JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS).p("name", name).p("title", title).p("description", description)
				.p("roles", JSONBuilder.a(roles)).p("modules", JSONBuilder.a(moduleNames));
		// Each call renders anew and returns a fresh stream over the text.
		return StreamCopy.toInputStream(JSONBuilder.render(json.build()));
	}

	/**
	 * Required, and unique across the store through the one-to-one secondary key.
	 */
	@NotNull
	@SecondaryKey(relate = Relationship.ONE_TO_ONE)
	private String name;
	private String title;
	private String description;
	private List<String> requiredRoles = new ArrayList<String>();
	private List<String> modules = new ArrayList<String>();
}
