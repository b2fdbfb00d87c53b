/*
 * Supplies Berkeley DB mutations that upgrade the stored ids of the listed tenant entity classes
 * to the current TenantIdentifier layout. Each EntityVersion pairs an entity class with the class
 * version to convert. mutations maps each one through TO_CONVERTER to a TenantEntityConverter on
 * that class's id field. All the converters use ConvertIdField, which rebuilds each old id as a
 * TenantIdentifier raw object with BigInteger parts.
 */
package oracle.dbtools.rt.home.tenants;

import com.sleepycat.persist.evolve.Conversion;
import com.sleepycat.persist.evolve.Converter;
import com.sleepycat.persist.evolve.Mutation;
import com.sleepycat.persist.model.EntityModel;
import com.sleepycat.persist.raw.RawObject;
import com.sleepycat.persist.raw.RawType;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.home.MutationsProvider;
import oracle.dbtools.rt.oauth.bdb.Approval;
import oracle.dbtools.rt.oauth.bdb.PendingApproval;
import oracle.dbtools.rt.oauth.bdb.UserSession;
import oracle.dbtools.rt.oauth.scope.Scope;
import oracle.dbtools.rt.resource.templates.v2.ResourceHandler;
import oracle.dbtools.rt.resource.templates.v2.ResourceModule;
import oracle.dbtools.rt.resource.templates.v2.ResourceTemplate;

@Service
public class TenantIdentifiersUpgrade implements MutationsProvider {
	@SuppressWarnings("rawtypes")
	@Override
	public Iterable<Mutation> mutations() {
		return Iterables.transform(ENTITIES, TO_CONVERTER);
	}

	private static Conversion convertor() {
		return new ConvertIdField();
	}

	private static EntityVersion entity(final Class<? extends TenantEntityBase> entityType) {
		// Version 0 is the default class version to convert.
		return entity(entityType, 0);
	}

	private static EntityVersion entity(final Class<? extends TenantEntityBase> entityType, int version) {
		return new EntityVersion(entityType, version);
	}

	@SuppressWarnings("unchecked")
	private static final Iterable<EntityVersion> ENTITIES = Iterables.iterable(entity(Approval.class),
			entity(UserSession.class), entity(ResourceHandler.class, 1), entity(ResourceTemplate.class),
			entity(ResourceModule.class), entity(Scope.class), entity(PendingApproval.class));

	private static final Transform<EntityVersion, Mutation> TO_CONVERTER = new Transform<EntityVersion, Mutation>() {
		@Override
		public Mutation apply(EntityVersion entityVersion) {
			return new TenantEntityConverter(entityVersion.entityType, entityVersion.version);
		}
	};

	private static final class ConvertIdField implements Conversion {
		public Object convert(Object fromValue) {
			RawObject old = (RawObject) fromValue;
			Map<String, Object> existingValues = old.getValues();
			Map<String, Object> modifiedValues = new HashMap<>(existingValues);
			// Reads the old Long parts; a missing value reaches TenantIdentifier as null and
			// throws NullPointerException.
			final Long tenantId = (Long) existingValues.get("tenantId");
			final Long entityId = (Long) existingValues.get("entityId");

			// Building the identifier normalizes both parts, so Long 3 and Long 7 are written back
			// as BigInteger 3 and 7; the other fields are copied unchanged.
			final TenantIdentifier id = TenantIdentifier.id(tenantId, entityId);

			modifiedValues.put("tenantId", id.tenantId());
			modifiedValues.put("entityId", id.entityId());

			// Uses the TenantIdentifier raw type set by initialize, so initialize must have run
			// first; no superclass raw object is attached.
			return new RawObject(rawType, modifiedValues, null);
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
			// Any two ConvertIdField instances are equal, since none holds configured state; the
			// transient rawType is left out.
			return true;
		}

		public void initialize(final EntityModel model) {
			// Looks up the current raw type of TenantIdentifier in the model by class name, so
			// that convert can build new values with it.
			this.rawType = model.getRawType(TenantIdentifier.class.getName());
		}

		private static final long serialVersionUID = -6391937133022271791L;

		private transient RawType rawType;
	}

	private static final class EntityVersion {
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("EntityVersion [entityType=");
			builder.append(this.entityType);
			builder.append(", version=");
			builder.append(this.version);
			builder.append("]");
			return builder.toString();
		}

		private final Class<? extends TenantEntityBase> entityType;

		private final int version;

		EntityVersion(final Class<? extends TenantEntityBase> entityType, final int version) {
			this.entityType = entityType;
			this.version = version;
		}
	}

	@SuppressWarnings("unchecked")
	private static final class TenantEntityConverter extends Converter {
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("TenantEntityConverter [getClassName()=");
			builder.append(this.getClassName());
			builder.append(", getClassVersion()=");
			builder.append(this.getClassVersion());
			builder.append("]");
			return builder.toString();
		}

		private TenantEntityConverter(Class<? extends TenantEntityBase> entityType, int version) {
			// Targets the id field of the named class at the given version, always with a new
			// ConvertIdField.
			super(entityType.getName(), version, "id", convertor());
		}

		private static final long serialVersionUID = 4246858316492024872L;
	}
}
