/*
 * Decorates a resource request so that its SQL runs as a paged query: content() wraps the target's
 * SQL in an outer select that numbers rows and keeps only those whose number lies between the
 * :row_offset and :row_count binds, both ends included. Every other method delegates to the
 * wrapped request unchanged.
 */
package oracle.dbtools.rt.paging;

import java.util.Map;

import oracle.dbtools.common.query.QueryPagination;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.resource.templates.v2.ResourceParameter;
import oracle.dbtools.rt.web.RequestEntity;

class AutoPaginatedResource implements ResourceRequest {

	AutoPaginatedResource(ResourceRequest target) {
		this.target = target;
	}
	
	@Override
	public String content() {
		StringBuilder b = new StringBuilder();
		b.append(AUTO_PAGINATE_PREFIX);
		b.append(target.content());
		b.append(AUTO_PAGINATE_SUFFIX);
		return b.toString();
	}

	@Override
	public Iterable<ResourceParameter> explicitParameters() {
		return target.explicitParameters();
	}

	@Override
	public Iterable<String> implicitParameters() {
		return target.implicitParameters();
	}

	@Override
	public Map<String, Object> inboundValues() {
		return target.inboundValues();
	}

	@Override
	public int itemsPerPage() {
		return target.itemsPerPage();
	}
	
	@Override
	public Pair<EntityHeaders, Map<String, Object>> outboundValues(Map<String, Object> parameters) {
		return target.outboundValues(parameters);
	}

	@Override
	public String[] preferredContentType() {
		return target.preferredContentType();
	}
	
	@Override
	public RequestEntity request() {
		return target.request();
	}

	private final ResourceRequest target;
	
	private static final String encode(String sqlWithImplicitRowNumber) {
		// Fills the {rn} placeholder with the column name QueryPagination uses for its implicit
		// row number; both constants below are built once when the class loads.
		return new Template(sqlWithImplicitRowNumber).encode("rn", QueryPagination.IMPLICIT_ROW_NUMBER_COLUMN);
	}
	
	private static final String AUTO_PAGINATE_PREFIX = encode(""
			+"select * from (\n"
			+"select q_.* , row_number() over (order by 1) {rn} from (\n");
	
	/**
	 * Wrapping select * from t gives select * from ( select q_.* , row_number() over (order by 1)
	 * {rn} from ( select * from t ) q_ ) where {rn} between :row_offset and :row_count, with {rn}
	 * already replaced.
	 */
	private static final String AUTO_PAGINATE_SUFFIX = encode(""
			+") q_\n"
			+") \n"
			+"where {rn} between :row_offset and :row_count");
}
