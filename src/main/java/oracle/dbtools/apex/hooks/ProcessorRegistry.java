/*
 * Keeps two static lists of extension objects, filled by register through reflection, and runs
 * them around each request. preProcess runs the context's pre-process statements, then each pre
 * processor in registration order, stopping at the first HANDLED. postProcess runs the
 * post-process statements and post processors the same way, then streams the file download when
 * the OWA layer reports one. A failing statement goes to the context's error handling and ends pre
 * processing, but leaves post processing going.
 */
package oracle.dbtools.apex.hooks;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.OWAResults;
import oracle.dbtools.apex.ProcedureUtils;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.util.Log;

/**
 * The steps around a procedure call: the procedure.preProcess and procedure.postProcess
 * statements, the extensions named in apex.extensions, and the streaming of a file download.
 */
public abstract class ProcessorRegistry {

    /**
     * Makes and keeps an instance of each class; a class that cannot be made is logged and left
     * out.
     */
    public static void register(String[] classNames) {
        for (String name : classNames) {
            try {
                // The class is loaded and initialized through the thread's context class loader,
                // and needs an accessible no-argument constructor.
                Object processor = Class.forName(name, true, Thread.currentThread().getContextClassLoader()).newInstance();
                // An object implementing both interfaces joins both lists; one implementing
                // neither is made and then dropped.
                if (processor instanceof IPreProcessor) {
                    PRE.add((IPreProcessor) processor);
                }
                if (processor instanceof IPostProcessor) {
                    POST.add((IPostProcessor) processor);
                }
            } catch (Exception e) {
                LOG.severe(e);
            }
        }
    }

    /**
     * HANDLED when a statement failed or a processor served the request.
     */
    public static IProcessor.STATUS preProcess(ModApexContext ctx) throws IOException {
        // On false the error has already gone to ctx.handleError; returning HANDLED here skips
        // every extension.
        if (!run(ctx.getPreProcessProcedures(), ctx)) {
            return IProcessor.STATUS.HANDLED;
        }
        for (IPreProcessor processor : PRE) {
            if (processor.preProcess(ctx) == IProcessor.STATUS.HANDLED) {
                return IProcessor.STATUS.HANDLED;
            }
        }
        return IProcessor.STATUS.DECLINED;
    }

    /**
     * HANDLED when a processor served the request, or when the procedure's file was written.
     */
    public static IProcessor.STATUS postProcess(ModApexContext ctx, OWAResults results) throws IOException {
        // The result of run is ignored: after a failed post statement the extensions and the
        // download step still run.
        run(ctx.getPostProcessProcedures(), ctx);
        for (IPostProcessor processor : POST) {
            if (processor.postProcess(ctx, results) == IProcessor.STATUS.HANDLED) {
                return IProcessor.STATUS.HANDLED;
            }
        }
        // Checked only once every extension declined, so a HANDLED extension suppresses the
        // download.
        if (ctx.getOWA().isFileDownload()) {
            ctx.getOWA().downloadFile(null);
            return IProcessor.STATUS.HANDLED;
        }
        return IProcessor.STATUS.DECLINED;
    }

    /**
     * True when every statement ran; false once a SQLException has gone through the limit check
     * and ctx.handleError.
     */
    private static boolean run(String[] procedures, ModApexContext ctx) throws IOException {
        try {
            ProcedureUtils.execute(procedures, ctx);
            return true;
        } catch (SQLException e) {
            JDBCException.checkForDbLimitExceeded(e);
            ctx.handleError(e);
            return false;
        }
    }

    private ProcessorRegistry() {
    }

    /**
     * Copy-on-write lists let requests iterate without locking while register adds to them;
     * nothing ever removes an entry.
     */
    private static final List<IPreProcessor> PRE = new CopyOnWriteArrayList<IPreProcessor>();
    private static final List<IPostProcessor> POST = new CopyOnWriteArrayList<IPostProcessor>();

    private static final Log LOG = Log.get(ProcessorRegistry.class);
}
