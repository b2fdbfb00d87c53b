/*
 * Serves a GET or POST request by running a database procedure and writing its output to the
 * servlet response; any other method gets 405. A request first passes a path check, then gets a
 * ModApexContext stored under the request attribute CTX, created only when the request already
 * carries a JDBC principal; without one the reply is 503. Security validation and the pre-process
 * hooks may stop the request; otherwise handleRequest runs the procedure through the context's OWA
 * object, applies the returned headers, lets post-process hooks act and writes the page. The
 * context is closed in a finally block.
 */
package oracle.dbtools.apex;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.apex.hooks.ProcessorRegistry;
import oracle.dbtools.apex.security.Security;
import oracle.dbtools.common.PlSqlRequests;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.listener.icap.InfectedFileException;
import oracle.dbtools.listener.icap.UnavailableException;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ModApex {


    private static final Log LOG = Log.get( ModApex.class );
    public static final String CTX = "apex.ctx";

    /**
     * Enable flag for GZIP Response Stream Compression.
     */
    private static boolean COMPRESS = false;


    private boolean initCtx(HttpServletRequest req, HttpServletResponse resp, ServletContext servletContext, ErrorResponse errorResponse) {

    	// Returns false both when no principal is attached and when the context constructor throws
    	// an IOException, which is only logged; callers answer both with 503.
    	boolean properlyInited = false;
    	
        try {
        	if( isPoolReady(req)){
	            ModApexContext ctx = new ModApexContext( servletContext, req, resp, errorResponse );
	            req.setAttribute( CTX, ctx );
        		properlyInited = true;
        	}
        } catch ( UnsupportedEncodingException e ) {
            LOG.severe( e );
        } catch ( IOException e ) {
            LOG.severe( e );
        }
        return properlyInited;
    }

    private boolean isPoolReady( HttpServletRequest req ) {

    	if(req != null){
    		
    		JDBCPrincipal jdbcPrincipal = ( JDBCPrincipal ) req.getAttribute( ModApexContext.JDBC_PRINCIPAL );
        
    		// Readiness here is per request: only the principal attribute is checked, not the
    		// static state that Connections.isPoolReady reads.
    		if(jdbcPrincipal != null){
    			return true;
    		}
    	}
    	LOG.severe("Connection Pool NOT READY");
        return false;
    }

    private void doGet( HttpServletRequest req, HttpServletResponse resp, ServletContext servletContext, ErrorResponse errorResponse ) throws IOException {
    	
    	if( !isValidRequest(req) ){
    		errorResponse.notFound();
    		return;
    	}

        
        if( initCtx( req, resp, servletContext, errorResponse ) ){
	        try {
	            // Short-circuit order matters: hooks run only for requests Security accepted, and
	            // handleRequest only when no hook returned HANDLED; the finally closes the context
	            // even if validation or the procedure throws.
	            if ( validateRequest( ctx(req) ) &&
	                 ProcessorRegistry.preProcess( ctx(req) ) != IProcessor.STATUS.HANDLED ) {
	                handleRequest(req, resp);
	            }
	        } finally {
	            close( ctx(req) );
	        }
        
        } else {
            notConfigured( errorResponse );
        }
    }

    public ModApexContext ctx( HttpServletRequest req ) {
        return (ModApexContext) req.getAttribute( CTX );
    }

    private void notConfigured(ErrorResponse errorResponse) {
        errorResponse.serviceUnavailable( null );
    }

    private void doPost( HttpServletRequest req, HttpServletResponse resp, ServletContext servletContext, ErrorResponse errorResponse ) throws IOException {

    	if( !isValidRequest(req) ){
    		errorResponse.notFound();
    		return;
    	}

        if( initCtx( req, resp, servletContext, errorResponse ) ){
            
        	ModApexContext ctx = ctx(req);
            
	        try {
		        try {
		        	
		            // Multipart bodies are parsed before validation, so uploaded files are loaded
		            // first; a FileUploadException goes to handleError, yet processing continues
		            // to validation.
		            if ( ServletFileUpload.isMultipartContent( req )) {
		                FileUpload uploader = new FileUpload( ctx );
		                try {
		                    uploader.loadFiles();
		                } catch ( FileUploadException e ) {
		                    ctx.handleError( e );
		                }
		            }
	            
		            if ( validateRequest( ctx) && 
		                 ProcessorRegistry.preProcess( ctx(req) ) != IProcessor.STATUS.HANDLED ) {
		                handleRequest( req, resp );
		            }
	            
		        } catch (InfectedFileException e) {

		        	// An InfectedFileException becomes a 400 on the body and an
		        	// UnavailableException a 503, instead of propagating to the caller.
		        	ctx.errorResponse().badRequest( "body", new TranslatableMessage( ApexMessages.class, "ModApex.0", "File Infected.") );

		        } catch (UnavailableException e) {
	
		        	ctx.errorResponse().serviceUnavailable( e );
		        }
	        
	        } finally {
	            close(ctx);
	        }
        
        } else {
            notConfigured( errorResponse );
        }
        
    }

    
    private void close(ModApexContext ctx) {
        // Closes only while the principal is still attached and the context is not already closed,
        // so a context closed during handling is not closed a second time.
        if ( isPoolReady(ctx.getHttpServletRequest() ) && !ctx.isClosed() ) {
            Closeables.close( ctx );

        }
        ctx = null;

    }


    private void handleRequest( HttpServletRequest req, HttpServletResponse resp ) throws IOException {

        ModApexContext ctx = ctx( req );

        ctx.startTimer( "handleRequest" );

        OWAResults results = null;

        try {
            // GZIP output is switched on only when COMPRESS is set and the Accept-Encoding header
            // is present and contains gzip.
            if (COMPRESS &&
                req.getHeader( "Accept-Encoding" ) != null &&
                (req.getHeader( "Accept-Encoding" ).indexOf( "gzip" ) > -1)) {

                ctx.setZip( true );

            }

            ctx.getOWA().init( req );

            // A context that is already closed skips execution and falls through to the error-code
            // checks below.
            if ( !ctx.isClosed() && ctx.getOWA().execute( req ) ) {
            	try{
                results = ctx.getOWA().getPage();
            	}catch(SQLException e){
            		// A SQLException from fetching the page is logged and passed to handleError,
            		// leaving results null so nothing is written below.
            		JDBCException.checkForDbLimitExceeded(e);
                LOG.severe( e );
                ctx.handleError( e );
            	}

            } else if (ctx.getOWA().getErrCode() == 201)  {
            	
                // Failed execution with OWA code 201 is answered 404, code 306 with a 400 naming
                // the procedure; any other code falls through with results null and nothing
                // written here.
                ctx.errorResponse().notFound();
                
            } else if ( ctx.getOWA().getErrCode() == 306 ) {

                ctx.errorResponse().badRequest( "procedure", new TranslatableMessage( ApexMessages.class, "ModApex.1", "Wrong number or types of arguments in call") );
            }

            if ( ctx.isDebug() ) {
                ctx.debug( "\nGot results length: " + (results == null? "NULL" : results.getLength() ) + "\n");
            }

            if ( results != null || ctx.getOWA().isFileDownload() ) { // a file download may come without results

                if ( results != null ) {
                    HeaderUtils.processHeaders( results, ctx );
                }

                // A post-process hook returning HANDLED, or a context closed meanwhile, suppresses
                // the default write; for a file download without results, write receives null.
                if ( ProcessorRegistry.postProcess( ctx, results ) != IProcessor.STATUS.HANDLED && !ctx.isClosed() ) {
                    ctx.write( results );
                }
            }
        } finally {
            // Results are closed whatever happened above, including after a thrown IOException.
            Closeables.close( results );
        }
    }
    
    
	/**
	 * Checks whether the request targets a PL/SQL procedure
	 * and should therefore be routed to the database tier.
	 */
	protected boolean isValidRequest(HttpServletRequest request){
		// Path and raw query string together decide the match; callers answer a non-matching
		// request with 404 before any context exists.
		String path = ModApexContext.getPath(request);
		String queryString = request.getQueryString();
		return PlSqlRequests.matchesPlSqlRequest(path, queryString);
	}    

    private boolean validateRequest(ModApexContext ctx) throws IOException {
            Security sec = new Security( ctx );

            if (sec.isValidRequest()) {
                return true;

            } else {
            	// Security's code maps to one of three statuses: 201 or 404 give 404 with an "is
            	// not found." message, 403 gives 403, and anything else, such as 401, gives 500;
            	// the last two say "is not allowed."
            	int errCode;

                // 201 and 404 both mean the procedure could not be found
                if ( sec.getErrorCode() == 201 || sec.getErrorCode() == HttpServletResponse.SC_NOT_FOUND ) {

                	errCode=HttpServletResponse.SC_NOT_FOUND;
                	
                } else if ( sec.getErrorCode() == HttpServletResponse.SC_FORBIDDEN ) {
                	
                	errCode=HttpServletResponse.SC_FORBIDDEN;
                	
                } else {
                	
                	errCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                }
                
                
                ctx.debug( "\nProcedure DENIED with Error code: " + sec.getErrorCode() );
                
                ctx.handleError(  errCode, "Requested url " + ctx.getHttpServletRequest().getRequestURL().toString() + (errCode == HttpServletResponse.SC_NOT_FOUND?" is not found." : " is not allowed.") );
                
                return false;
            }
    }
    
    /**
     * Method names compare case-insensitively; anything other than GET or POST gets 405 listing
     * those two as allowed.
     */
    public void service( HttpServletRequest req, HttpServletResponse resp, ServletContext servletContext, ErrorResponse errorResponse) throws IOException {
        String method = req.getMethod();
        if ( "GET".equalsIgnoreCase( method ) ) {
            doGet( req, resp, servletContext, errorResponse );
        } else if ( "POST".equalsIgnoreCase( method ) ) {
            doPost( req, resp, servletContext, errorResponse );
        } else {
            errorResponse.methodNotAllowed( req.getMethod(), "GET", "POST" );
        }
    }
}
