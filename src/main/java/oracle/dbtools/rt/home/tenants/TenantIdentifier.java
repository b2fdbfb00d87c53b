/*
 * Immutable two-part Berkeley DB key made of a tenant id and an entity id, both normalized to
 * BigInteger. Ordering, equality and hashing all go by the pair, tenant first, which matches the
 * KeyField order of the stored fields. The text form is tenant|entity: toString writes it and
 * parseId reads it back.
 */
package oracle.dbtools.rt.home.tenants;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

import java.math.BigInteger;

import oracle.dbtools.rt.home.NumericIdentifiers;

@Persistent(version = 1)
public class TenantIdentifier implements Comparable<TenantIdentifier>, MaybeInternalIdentifier {

	/**
	 * Null marker meaning an identifier has no parent.
	 */
	public static final TenantIdentifier NO_PARENT = null;

	/**
	 * No-argument constructor for Berkeley DB persistence; it yields -1|0.
	 */
	protected TenantIdentifier() {
		this(NumericIdentifiers.identifier(-1), NumericIdentifiers.identifier(0));
	}

	protected TenantIdentifier(final TenantIdentifier id) {
		this(id.tenantId(), id.entityId());
	}

	private TenantIdentifier(final Number tenantId, final Number entityId) {
		// Both parts are required; a null part throws NullPointerException with no message.
		if ((null == tenantId) || (null == entityId)) {
			throw new NullPointerException();
		}

		this.tenantId = normalize(tenantId);
		this.entityId = normalize(entityId);
	}

	private static BigInteger normalize(Number value) {
		return NumericIdentifiers.NUMERIC_IDENTIFIER_TYPE.cast(NumericIdentifiers.identifier(value));
	}

	private static Number valueOf(String text) {
		return NumericIdentifiers.valueOf(text);
	}

	@Override
	public int compareTo(final TenantIdentifier o) {
		// The tenant decides first: 5|9 sorts before 7|1 because 5 is less than 7, and entity ids
		// are compared only when the tenants match.
		int result = this.tenantId.compareTo(o.tenantId);
		if (0 == result) {
			result = this.entityId.compareTo(o.entityId);
		}
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (null == obj) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		TenantIdentifier other = (TenantIdentifier) obj;
		return equals(other);
	}

	public boolean equals(final TenantIdentifier other) {
		// Two identifiers are equal when both parts compare equal, which agrees with hashCode
		// using the same two parts.
		return (0 == this.compareTo(other));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + ((this.entityId == null) ? 0 : this.entityId.hashCode());
		result = (prime * result) + ((this.tenantId == null) ? 0 : this.tenantId.hashCode());
		return result;
	}

	@Override
	public boolean isInternal() {
		// True when the tenant part equals INTERNAL, which is built from 10.
		return INTERNAL.equals(this.tenantId);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.tenantId);
		builder.append("|");
		builder.append(this.entityId);
		return builder.toString();
	}

	protected Number entityId() {
		return this.entityId;
	}

	protected Number tenantId() {
		return this.tenantId;
	}

	protected static TenantIdentifier id(Number tenantId, Number entityId) {
		return new TenantIdentifier(tenantId, entityId);
	}

	public static TenantIdentifier parseId(final String text) {
		// The pipe is escaped because split takes a regular expression; "10|42" gives tenant 10
		// and entity 42, and text with no pipe throws ArrayIndexOutOfBoundsException at
		// segments[1].
		String[] segments = text.split("\\|");
		Number tenantId = valueOf(segments[0]);
		Number entityId = valueOf(segments[1]);
		return id(tenantId, entityId);
	}

	static TenantIdentifier id(final TenantIdentifier id) {
		return id(id.tenantId, id.entityId);
	}

	@KeyField(2)
	private final BigInteger entityId;

	@KeyField(1)
	private final BigInteger tenantId;

	private static final Number INTERNAL = NumericIdentifiers.identifier(10L);
}
