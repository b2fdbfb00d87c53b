/*
 * Copies the headers produced by a procedure call onto the servlet response, one at a time in list
 * order. Location triggers a redirect, and Content-Type sets the type and then the character
 * encoding. Status sets the status code or hands error codes to the context's error response.
 * Content-Length and X-ORACLE-IGNORE are dropped, and any other header is appended unchanged.
 */
package oracle.dbtools.apex;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Text;

/**
 * Applies the headers returned by the OWA call to the servlet response.
 */
public class HeaderUtils {
    public void closeHeaders() {

    }

    public static void processHeaders( OWAResults results, ModApexContext ctx ) throws UnsupportedEncodingException, IOException {
            processResponseHeaders(results.getHeaders(), ctx);

    }
    
    public static void processResponseHeaders(ArrayList<Header> headers, ModApexContext ctx) throws UnsupportedEncodingException,
    IOException {
        // A null header list is a no-op, so results without headers pass through untouched.
        if (headers == null) {
            return;
        }
        
        if ( ctx.isDebug() ) {
            ctx.debug( "\n==== Headers from Results ====\n" );
        }
        
        for ( Header header: headers) {
            processHeader( ctx, header );
        }
    }
    
    private static void processHeader( ModApexContext ctx, Header header ) throws IOException, UnsupportedEncodingException {
        if ( header.matches( "Location" ) ) {
            String redirectVal = header.getValue();
            if ( ctx.isDebug() ) {
                ctx.debug( "\n Redirecting to: " + redirectVal );
            }
            ctx.getHttpServletResponse().sendRedirect( redirectVal);
            // A newline is written after the redirect, and the loop goes on to apply any later
            // headers in the list.
            ctx.write( "\n" );
            
        } else if ( header.matches( "Content-Type" ) ) {
            ctx.getHttpServletResponse().setContentType( header.getValue());
            Text.setCharacterEncoding( ctx.getHttpServletResponse() );
            
            if ( ctx.isDebug() ) {
                ctx.debug( "\n Setting Content-Type (" + header.getName() + "): " + header.getValue() );
            }
            
        } else if ( header.matches( "Status" ) ) {
            
            String value = header.getValue();
            int statusCode = HttpServletResponse.SC_OK;
            // Only the leading number counts: "404 Not Found" parses as 404 and "200" as 200; text
            // that is not numeric up to the first space throws NumberFormatException.
            int space = value.indexOf( ' ' );
            
            if (space == -1) {
                statusCode = Integer.parseInt( value );
            } else {
                statusCode = Integer.parseInt( value.substring( 0, space ) );
            }
            
            // Codes that ErrorResponses.isError accepts go to the context's error response instead
            // of being set directly with setStatus.
            if ( ErrorResponses.isError( statusCode ) ) {
                ctx.errorResponse().error( statusCode );
                
            } else {
                ctx.getHttpServletResponse().setStatus( statusCode );
            }
            
            if ( ctx.isDebug() ) {
                ctx.debug( "\n Setting Status: " + value );
            }
            
        } else if ( !ignored(header) ) {
            // addHeader appends, so a name repeated in the list yields repeated response headers.
            ctx.getHttpServletResponse().addHeader( header.getName(), header.getValue());
            
            if ( ctx.isDebug() ) {
                ctx.debug( "\n Adding " + header.getName() + ": " + header.getValue() );
            }
        }

        
    }
    
    private static boolean ignored( Header header ) {
        return header.matches( "Content-Length" ) ||
                header.matches( "X-ORACLE-IGNORE" );
    }
    
}
