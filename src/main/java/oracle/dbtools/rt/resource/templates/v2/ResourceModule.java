/*
 * Holds one stored module of resource templates, scoped to a tenant through its base class. The
 * reader fills it from XML attributes, the request handler turns it into a row, and the dispatcher
 * reads its page size and allowed origins when serving a template. The name is a secondary key, so
 * modules can be looked up by name.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityBase;

/**
 * A module of resource templates: its name, the prefix of its templates' paths, whether it is
 * published, its page size and the origins allowed to call it.
 */
@Entity(version = 1)
public class ResourceModule extends TenantEntityBase implements TenantEntity {

	/**
	 * The default module is the one without a name.
	 */
	public static boolean isDefaultModule(ResourceModule module) {
		// A null name and an empty name both mark the default module.
		return NullOrEmpty.nullOrEmpty(module.name());
	}

	public String name() {
		return name;
	}

	public void name(String name) {
		this.name = name;
	}

	public String uriPrefix() {
		return uriPrefix;
	}

	public void uriPrefix(String uriPrefix) {
		this.uriPrefix = uriPrefix;
	}

	public boolean published() {
		return published;
	}

	public void published(boolean published) {
		this.published = published;
	}

	public int itemsPerPage() {
		return itemsPerPage;
	}

	public void itemsPerPage(int itemsPerPage) {
		this.itemsPerPage = itemsPerPage;
	}

	public Iterable<String> originsAllowed() {
		return originsAllowed;
	}

	public void originsAllowed(String[] originsAllowed) {
		// Copies the array into a new list, so later changes to the caller's array do not reach
		// the module; null gives an empty list rather than null.
		this.originsAllowed = originsAllowed == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(originsAllowed));
	}

	/**
	 * MANY_TO_ONE lets many modules share one name value in this index, so the store does not
	 * enforce a unique name.
	 */
	@SecondaryKey(relate = Relationship.MANY_TO_ONE)
	private String name;
	private String uriPrefix;
	private boolean published;
	private int itemsPerPage;
	/**
	 * Starts empty, and the setter never stores null.
	 */
	private List<String> originsAllowed = new ArrayList<String>();
}
