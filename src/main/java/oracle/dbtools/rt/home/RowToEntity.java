/*
 * Builds a tenant entity from a JDBC result row. A subclass creates the entity and fills its own
 * columns, then the base sets the identifier, the hex-decoded guid from column 2 and the version
 * from the last column. apply is final so this order stays fixed and the subclass cannot overwrite
 * these fields.
 */
package oracle.dbtools.rt.home;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.util.Hex;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityMetaData;
import oracle.dbtools.rt.jdbc.entity.JDBCIdentifiers;

public abstract class RowToEntity<T extends TenantEntity> implements JDBCEntityMetaData.JDBCEntityReader<T> {
	
	protected RowToEntity() {
		super();
	}
	
	@Override
	public final T apply(ResultRow row) {
	  T entity = entity();
	  // The identifier is built by JDBCIdentifiers from positions row.size() - 1 and 1. In a
	  // six-column row, for example, that means 5 and 1, with column 6 then read as the version.
	  TenantIdentifier id = JDBCIdentifiers.valueOf(row, row.size() - 1, 1);
	  String guid = row.get(2, String.class);
	  apply(entity, row);
	  Number rowVersionNumber = row.get(row.size(), NumericIdentifiers.NUMERIC_IDENTIFIER_TYPE);
	  // These are set after the subclass's apply, so any values it wrote to the id, guid or
	  // version are replaced.
	  entity.id(id);
	  entity.metadata().guid(Hex.decode(guid));
	  entity.metadata().version(rowVersionNumber);
	  return entity;
	}

	
	protected abstract T entity();
	protected abstract void apply(T entity, ResultRow row);
}
