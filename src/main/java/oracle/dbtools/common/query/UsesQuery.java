/*
 * Base class whose protected query field ServiceLocator fills in, because injection also walks
 * superclass fields.
 */
package oracle.dbtools.common.query;

import oracle.dbtools.common.service.model.Reference;

/**
 * A service that runs queries through the QueryProvider service.
 */
public abstract class UsesQuery {

    @Reference
    protected QueryProvider query;
}
