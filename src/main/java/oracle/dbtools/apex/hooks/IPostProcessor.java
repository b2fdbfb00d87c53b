/*
 * A hook that gets the context and the page results after the procedure ran; returning HANDLED
 * stops the remaining post processors and the download step.
 */
package oracle.dbtools.apex.hooks;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.OWAResults;

/**
 * Runs after the procedure has made its page, before the page is written; the results are null
 * for a file download.
 */
public interface IPostProcessor extends IProcessor {

    STATUS postProcess(ModApexContext ctx, OWAResults results);
}
