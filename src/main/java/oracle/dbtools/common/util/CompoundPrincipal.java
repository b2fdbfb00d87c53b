/*
 * Combines several serializable, non-compound principals into one ordered principal whose name is
 * that of the first. The list is filled only in the constructor, so identifiedAs and replace build
 * new compounds rather than changing it. The static compound factories return null for no
 * principals and pass an existing compound through unchanged. Iteration over an empty list yields
 * the anonymous principal, and principals(type) filters that iteration by class.
 */
package oracle.dbtools.common.util;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class CompoundPrincipal implements Principal, Iterable<Principal>, Serializable {
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CompoundPrincipal) {
			// Delegates to Iterables.equals over both instances; anything that is not a
			// CompoundPrincipal is unequal.
			return Iterables.equals(this, (CompoundPrincipal)obj);
		}
		return false;
	}
	
	@Override
	public String getName() {
		// Takes the name of the first principal in the list.
		return primary().getName();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((principals == null) ? 0 : principals.hashCode());
		return result;
	}
	
	/**
	 * Returns a new CompoundPrincipal, where the given principals take the place of
	 * the primary principal, followed by the remaining existing principals.
	 * Returns this instance if no principals are given.
	 * 
	 * @return a new CompoundPrincipal
	 */
	public CompoundPrincipal identifiedAs(Iterable<Principal> principals) {
		if (NullOrEmpty.nullOrEmpty(principals)) {
			return this;
		}
		
		// The old primary is dropped even when it is not among the new principals: [A,B,C]
		// identified as [D] becomes [D,B,C].
		Iterable<Principal> nonPrimary = Iterables.subsequent(this);
		Iterable<Principal> merged = Iterables.merge(principals, nonPrimary);
		return new CompoundPrincipal(merged);
	}
	
	@Override
	public Iterator<Principal> iterator() {
		if (principals.isEmpty()) {
			return Iterators.iterator(AnonymousPrincipal.ANONYMOUS);
		}
		
		return principals.iterator();
	}
	
	/**
	 * Returns the first principal of this compound.
	 */
	public Principal primary() {
		return Iterables.first(principals);
	}
	
	public <T extends Principal> T principal(Class<T> type) {
		// Takes the first match yielded by principals(type).
		return Iterators.nextOrNull(principals(type));
	}
	
	public <T extends Principal> Iterator<T> principals(Class<T> type) {
		// Filters in list order, and instances of subclasses of type match too.
		return new IsAssignableFrom<T>(iterator(), type);
	}
	
	/**
	 * Each principal whose class is typesOf or a subclass becomes newPrincipal. Because the result
	 * is a LinkedHashSet, several matches collapse into one entry at the first match's place:
	 * [A,B1,C,B2], replacing B's subtypes with N, gives [A,N,C]. With no match, newPrincipal is
	 * appended; a null newPrincipal returns this unchanged.
	 */
	public CompoundPrincipal replace(Class<? extends Principal> typesOf, Principal newPrincipal) {
		if (newPrincipal == null) {
			return this;
		}
		
		Collection<Principal> existingPrincipals = this.principals;
		
		boolean replaced = false;
		Collection<Principal> mergedPrincipals = new LinkedHashSet<Principal>(existingPrincipals.size() + 1);
		
		for (Principal existing : existingPrincipals) {
			boolean matched = typesOf.isAssignableFrom(existing.getClass());
			if (matched) {
				replaced = true;
				mergedPrincipals.add(newPrincipal);
			} else {
				mergedPrincipals.add(existing);
			}
		}
		
		if (!replaced) {
			mergedPrincipals.add(newPrincipal);
		}
		
		return compound(mergedPrincipals);
	}
	
	@Override
	public String toString() {
		return Iterables.asString(this);
	}

	public static CompoundPrincipal anonymous() {
		return external(AnonymousPrincipal.ANONYMOUS);
	}

	public static CompoundPrincipal compound(Iterable<Principal> principals) {
		// Returns null, not an empty compound, when there are no principals; an existing compound
		// is returned as the same instance rather than copied.
		if (NullOrEmpty.nullOrEmpty(principals)) {
			return null;
		}
		
		if (principals instanceof CompoundPrincipal) {
			return (CompoundPrincipal) principals;
		}
		
		return new CompoundPrincipal(principals);
	}

	public static CompoundPrincipal compound(Principal... principals) {
		return compound(Iterables.iterable(principals));
	}

	public static CompoundPrincipal external(Principal external) {
		return compound(Iterables.iterable(external));
	}
	
	private CompoundPrincipal(Iterable<Principal> principals) {
		// Every element is checked before any is added; a nested compound or a non-serializable
		// principal throws IllegalArgumentException. The iterable is walked a second time by
		// Iterables.add, so it must be iterable more than once.
		for (Principal principal : principals) {
			if (principal instanceof CompoundPrincipal) {
				// what sort of principal is both compound and simple?
				throw new IllegalArgumentException();
			}
			
			if (!(principal instanceof Serializable)) {
				throw new IllegalArgumentException();
			}
		}
		
		Iterables.add(this.principals, principals);
	}
	
	private static final class IsAssignableFrom<T> extends M2NIterator<Principal,T> {
		
		private IsAssignableFrom(Iterator<Principal> principals, Class<T> type) {
			super(principals);
			this.type = type;
		}
		
		@Override
		protected void process(Principal item) {
			// Passes on each principal assignable to type, cast to it, and skips the others.
			if (type.isAssignableFrom(item.getClass())) {
				add(type.cast(item));
			}
		}
		
		private final Class<T> type;
	}
	
	/**
	 * Compound principals reference other principals which themselves must
	 * be serializable.
	 */
	private final Collection<Principal> principals = new ArrayList<Principal>();

	private static final long serialVersionUID = 4016656333208147432L;
	
}
