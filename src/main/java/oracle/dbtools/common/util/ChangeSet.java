/*
 * Tracks which members of a starting collection survive an update: changeSet copies the members,
 * each call to modified marks one as kept, and removed then lists the originals never marked.
 * Marked values that were never members are held but never reported, and the list that removed
 * returns is built fresh on each call.
 */
package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The members of a set as they were, and which of them are kept: what is not marked modified is
 * removed.
 */
public final class ChangeSet<T> {

	/**
	 * Copies the members at once, so the source may be closed afterwards.
	 */
	public static <T> ChangeSet<T> changeSet(Iterable<T> members) {
		ChangeSet<T> set = new ChangeSet<T>();
		for (T member : members) {
			// Duplicates collapse because original is a set, and the first occurrence fixes the
			// order that removed reports.
			set.original.add(member);
		}
		return set;
	}

	public void modified(T member) {
		modified.add(member);
	}

	/**
	 * The original members that were not marked modified.
	 */
	public Iterable<T> removed() {
		List<T> removed = new ArrayList<T>();
		for (T member : original) {
			// Matching uses equals and hashCode, so a marked value equal to an original counts as
			// that original.
			if (!modified.contains(member)) {
				removed.add(member);
			}
		}
		return removed;
	}

	private final Set<T> original = new LinkedHashSet<T>();
	private final Set<T> modified = new LinkedHashSet<T>();
}
