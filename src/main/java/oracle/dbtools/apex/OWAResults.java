/*
 * Holds one page result: headers parsed from Name: value lines, plus a body that is either a
 * string or a CLOB whose leading characters are the header block. For a CLOB body,
 * getCharacterStream skips those characters so reading starts at the body. setBody swaps in a
 * string body and closes the CLOB, and close releases it.
 */
package oracle.dbtools.apex;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Log;
import oracle.sql.CLOB;

/**
 * Contains the headers and body from a call to "get_page"
 */

public class OWAResults implements Closeable{
   

    public OWAResults(String results) {
       this(null, results);
    }
    
    public OWAResults(String headers, CLOB clob,  long idx){
        setHeaders(headers);
        _clob = clob;
        _clobStart = idx;
    }
     
    /**
     * With no headers given, text holding a blank line after its first character is split there;
     * otherwise the whole trimmed text becomes the body with no headers. Example: A: 1, a blank
     * line, then hi gives header A=1 and body hi.
     */
    public OWAResults(String headers, String results) {
        if(headers != null) {
            setHeaders(headers);
            _body =  results;
        } else if(headers == null && results.indexOf("\n\n") > 0) {
            int endHeaders = results.indexOf("\n\n");
            if(endHeaders > 0) {
                setHeaders(results.substring(0, endHeaders));
                _body = results.substring(endHeaders+2);
            }
        }  else {
            _body = results.trim();
        }
        
    }
   
    @Override
    public void close() throws IOException {
        Closeables.close(_clob);
    }
    /**
     * Requires a CLOB result; the reader is returned positioned just after the headers and the
     * blank line.
     */
    public Reader getCharacterStream() throws IOException, SQLException {
       
        Reader r = _clob.getCharacterStream();
         // skip the header
        char[] buff = new char[(int)_clobStart];
        // A read may return fewer characters than asked for, so read until all are skipped.
        int read = 0;
        while (read < buff.length) {
            int cnt = r.read( buff, read, buff.length - read );
            if (cnt == -1) {
                break;
            }
            read += cnt;
        }
        return r;
    }
    
    public String getContent() {
        return _body;
    }
    
    /**
     * Returns the value of the first header that matches the name, or null when none match or
     * there are no headers.
     */
    public String getHeader(String name) {
        String ret = null;
        if(_headers == null) {
            return null;
        }
        for(Header h : _headers) {
            if(ret == null && h.matches( name )) {
                ret = h.getValue();
            }
        }
        return ret;
    } 
    
    public ArrayList<Header> getHeaders() {
        return _headers;
    }
  
    /**
     * For a CLOB, this is the full length including the header characters, or -1 if reading it
     * fails; a string body gives its own length.
     */
    public long getLength() {
      
        if(_clob != null) {
            try {
                return _clob.length();
            } catch(SQLException e) {
                JDBCException.checkForDbLimitExceeded(e);
                LOG.severe( e );
            }
            return -1;
        } else  {
            return _body.length();
        }
    }
  
    public boolean isClob(){
        return _clob!=null;
    }
    
    public void setBody(String body){
        Closeables.close(_clob);
        _clob = null;
        _body = body;
    }
    
    private void setHeaders(String allHeaders) {
        _headers =  new ArrayList<Header>();
        // Lines without a colon are skipped. The value is the text after the first colon, so it
        // may contain further colons: X-Note: a:b gives name X-Note and value a:b.
        String[] hdrs = allHeaders.split( "\n" );
        String h = null;
        String v = null;
        for(String header : hdrs) {
            int delimiter = header.indexOf( ":" );
            if(delimiter == -1){
                LOG.finest( "No header delimiter found for: <"+header.trim()+">" );
            } else {
                h = header.substring( 0, delimiter ).trim();
                v = header.substring( delimiter+1 ).trim();
                _headers.add( new Header(h, v) );
            }
        }  
    }
    
    private String _body = null;
    private CLOB _clob;
    /**
     * Number of leading CLOB characters, the headers plus the blank line, to skip before the body.
     */
    private long _clobStart;
    private ArrayList<Header> _headers = null;
    
    private static Log LOG = Log.get( OWAResults.class );
   
}
