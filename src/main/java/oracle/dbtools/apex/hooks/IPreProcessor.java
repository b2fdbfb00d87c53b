/*
 * A hook that gets the context before the call; HANDLED makes ProcessorRegistry.preProcess stop
 * and return HANDLED.
 */
package oracle.dbtools.apex.hooks;

import oracle.dbtools.apex.ModApexContext;

/**
 * Runs before the procedure is called.
 */
public interface IPreProcessor extends IProcessor {

    STATUS preProcess(ModApexContext ctx);
}
