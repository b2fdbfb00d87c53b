package oracle.dbtools.rt.query;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.query.Paginated;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.UsesQuery;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.paging.Pagination;
import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.resource.generator.SQLResource;
import oracle.dbtools.rt.web.RequestEntity;

/**
 * A resource generator that supports query-based entity generation and
 * provides hooks for pagination.
 */
public abstract class QueryGeneratorBase extends UsesQuery implements ResourceGenerator {
    /**
     * When true, each request is auto-paginated before its SQL statement is built.
     */
    private final boolean supportsPagination;

    protected QueryGeneratorBase(boolean supportsPagination) {
        this.supportsPagination = supportsPagination;
    }

    @Override
    public Entity generate(ResourceRequest request) throws IOException {
        if (supportsPagination) {
            // This must run before SQLResource.query, because the statement and inbound values are
            // taken from the reassigned, paginated request.
            request = Pagination.autoPaginate(request);
        }
        SQLResource sqlRequest = SQLResource.query(request);
        Map<String,?> params = sqlRequest.inboundValues();
        Statement stmt = sqlRequest.statement();
        Iterator<ResultRow> rows = query.query(request.request().principal(), stmt, params);
        // The offset is read before toRepresentation walks the rows, and it only depends on the
        // iterator's type.
        long pageOffset = pageOffset(rows);
        return toRepresentation(request.request(), pageOffset, rows);
    }

    // Helpers //

    private long pageOffset(Iterator<ResultRow> rows) {
        // query.query(..) can produce two distinct iterator types, with
        // the paginated iterator providing the page offset information.
        if (rows instanceof Paginated) {
            return ((Paginated)rows).pageOffset();
        }
        // -1 tells toRepresentation that the rows are the entire result rather than a single page.
        return -1L;
    }

    /**
     * Produces an entity representation of the results from a query.
     *
     * @param request The request
     * @param page The page offset from which results were obtained; -1 if the entire results are represented
     * @param rows The rows to represent
     * @return The entity representation
     */
    protected abstract Entity toRepresentation(RequestEntity request, long page, Iterator<ResultRow> rows) throws IOException;
}
