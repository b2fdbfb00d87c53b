/*
 * Registers the generator for handlers of type json/query, and the service properties give its
 * key, label, description and an example source. The shared query machinery lives in
 * QueryGeneratorBase, and this class only decides how one page of rows is rendered.
 */
package oracle.dbtools.rt.query;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.json.query.JSONRepresentation;
import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.web.RequestEntity;

/**
 * Handlers of type json/query: the rows of their SELECT, a page at a time, as JSON items.
 */
@Service(provides = ResourceGenerator.class, properties = {
    @Property(name = "oracle.dbtools.rt.web.ResourceGenerator", value = "json/query"),
    @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorLabel", value = "Query"),
    @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorDescription", value = "Runs a SELECT statement and returns its rows as JSON, a page at a time"),
    @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorExample", value = "select * from emp") })
public class JSONQueryGenerator extends QueryGeneratorBase {

    public JSONQueryGenerator() {
        super(true);
    }

    @Override
    protected Entity toRepresentation(RequestEntity request, long page, Iterator<ResultRow> rows) throws IOException {
        // A new JSONRepresentation, built with false, is made on each call, so no rendering state
        // carries over between requests.
        return new JSONRepresentation(false).toRepresentation(request, page, rows);
    }
}
