/*
 * Drives one request through the database-side web gateway calls on the context's connection. init
 * sends the request headers and CGI-style variables once and records the returned session id.
 * execute builds and runs an anonymous block that calls the resolved procedure with the request's
 * parameters. getPage reads back the generated output, splits headers from body, and stores
 * whether the page is a file. When it is, getDownloadStream or downloadFile streams the BLOB or
 * BFILE content. Unless flexible parameters are in play, validateProcedure must run before
 * execute, and getPage before any download, since each reads state the earlier call stores.
 */
package oracle.dbtools.apex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.app.Version;
import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Text;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * OWA runs the PL/SQL gateway calls (init, procedure, get_page, downloads) for a request.
 * 
 */
public class OWA {
	  
   
   /**
    * Constructor
    * @param ctx
    */
    public OWA(ModApexContext ctx) {
        _ctx = ctx;
    }
    
    /**
     * Returns a stream only when the last getPage marked the page as a file. Document type B reads
     * a BLOB and F a BFILE; any other type, or a non-file page, yields null. The caller owns the
     * returned stream and must close it.
     */
    public InputStream getDownloadStream() throws SQLException, IOException { 
        if(isFileDownload()) {
            InputStream in = null;
            if(_docInfo.equals( "B" )) {
                in = downloadBlob();
            } else if(_docInfo.equals( "F" )) {
                in = downloadBFile();
            }
            return in;
        }
        return null;
    }
     
    /**
     * Copies the download stream to the response through the context in 8 KB chunks and, when
     * fileToCache is non-null, also to that file. Returns the cache file, or null when no path was
     * given. SQL and IO failures go to handleError instead of propagating.
     */
    public File downloadFile(String fileToCache){
        File cache = null;
        long start = System.currentTimeMillis();
        OutputStream out = null;
        InputStream in = null;
        try {
            if(fileToCache != null){
                cache = Files.file(fileToCache);
                out = Files.outputStream(cache);
            }
            in = getDownloadStream();
            byte[] buff = new byte[8192];
            int cnt=-1;
            // No stream when the page was not a file, or its document type was neither B nor F.
            while (in != null && (cnt = in.read(buff))!=-1) {
                _ctx.write(buff,cnt);
                if(out!=null){
                    // Only cnt bytes are written, since the last read usually fills the buffer
                    // only partly.
                    out.write(buff, 0, cnt);
                }
            }
            _ctx.debug( "File: " + (System.currentTimeMillis() - start) );
            // Reached only when the copy finished without an exception, so a failed download isn't
            // marked as a file response.
            _ctx.getRequest().setFile( true );
        } catch(SQLException e) {
            // Gives the limit check a chance to act on the SQL error before the generic handler
            // runs.
            JDBCException.checkForDbLimitExceeded(e);
            _ctx.handleError( e );
        } catch(IOException e) {
            _ctx.handleError( e );
        } finally {
           
            // Both streams are closed whether the copy succeeded or failed.
            Closeables.close(out, in);
        }
        return cache;
    }
    
    /**
     * Runs the resolved procedure for this request. Returns true on success, or false after a SQL
     * error has been recorded in _errCode and passed to handleError. With flexible parameters the
     * call is delegated. Otherwise the block names only those declared parameters the request
     * supplies, binds each by position, and ends with a commit.
     */
    public boolean execute(HttpServletRequest req ) throws UnsupportedEncodingException, IOException {
        OracleCallableStatement  stmt = null;
        boolean ret = true;
        try {
            
            if(_ctx.hasFlexibleParameters()) {
                return executeFlexibleParameters();
            }
         
            String rawProc = _procedure.name();
            StringBuilder sb = new StringBuilder("begin \n ").append( rawProc );
            // Reloads the definition when the request carries a name it doesn't declare, so the
            // loop below iterates the refreshed parameter list.
            checkParametersMatch( _procedure, _ctx.getParameterNames() );
            Iterator<String> params = _procedure.parameterNames().iterator();
            ArrayList<String> names = new ArrayList<>();
            while(params.hasNext()) {
                String name = params.next();
                // A declared parameter is passed only if the request has values for it; the others
                // are left out of the call entirely.
                boolean used = _ctx.getParameterValues( name ) != null;
                if(used) {
                    // The presence of => shows whether an argument was already appended, so the
                    // first one opens the parenthesis and later ones add a comma. Example,
                    // ignoring line breaks: with p_a and p_b supplied the block reads begin
                    // name(p_a=>?, p_b=>?); commit; end;
                    if(sb.indexOf( "=>" )>0) {
                        sb.append( ",\n" );
                    } else {
                        sb.append( "(" );
                    }
                    names.add(name);
                    sb.append( name ).append( "=>" ).append( "?" ); 
                }
            }
            // With no supplied parameters the call has no parentheses, as in begin name; commit;
            // end;
            if(sb.indexOf( "=>" )>0) {
                sb.append( ");\n" );
            } else {
                sb.append( ";\n" );
            }
            sb.append( "commit;\n  end;" );
            _ctx.startTimer( "Parse" );
            stmt  = getStatement(sb.toString());
            _ctx.printElapsedTime( "Parse" );
            if(_ctx.isDebug()) {
                _ctx.debug("\n-----\n" +sb + "\n");
            }
            try {
                // Binding follows the order of names, which is the order the ? placeholders were
                // written, so position i in bind meets the placeholder for that name.
                bind( stmt, rawProc, names );
                _ctx.startTimer( "Exec" );
                stmt.execute();
                _ctx.getRequest().setDBTime( _ctx.getElapsedTime( "Exec" ) );
                _ctx.printElapsedTime( "Exec" );
            } catch(SQLException e) {
                _errCode = e.getErrorCode();
                // PLS-00306 in the message means the bound arguments didn't fit the signature. The
                // definition is reloaded and the same parsed statement is rebound and run once
                // more; a second failure reaches the outer handler.
                if(e.getMessage().indexOf( "PLS-00306" )> 0) {
                    if(_ctx.isDebug()) {
                        _ctx.debug("#### Error occurred in Signature for procedure: " + rawProc+". Reloading... \n");
                    }
                    _ctx.startTimer( "ReloadBindExec" );
                    reloadProcedure();
                    // now retry.
                    stmt.clearParameters();
                    bind( stmt, rawProc, names );
                    stmt.execute();
                    _ctx.getRequest().setDBTime( _ctx.getElapsedTime( "ReloadBindExec" ) );
                    _ctx.printElapsedTime( "ReloadBindExec" );
                } else {
                    throw e;
                }
            } finally {
                // The statement is closed and the block logged whether execution succeeded or not.
                Closeables.close( stmt );    
                logMe(sb.toString());
            }
        } catch(SQLException e) {
            JDBCException.checkForDbLimitExceeded(e);
            _errCode = e.getErrorCode();
            // PLS-00201 and PLS-00306 in the message map to 201 and 306; any other failure keeps
            // the error code from the exception.
            if(e.getMessage().indexOf( "PLS-00201" )> 0) {
                _errCode = 201;
            } else if(e.getMessage().indexOf( "PLS-00306" )> 0) {
                _errCode = 306;
            }
            _ctx.debug("\n EXEC FAILED:" + e.getMessage());
            _ctx.handleError(e);
            ret = false;
        }
        return ret;
    }
    
    /**
     * Reloads the cached definition by name and replaces _procedure with the fresh copy, keeping
     * later lookups in step.
     */
    private void reloadProcedure() throws SQLException, IOException {
        String name = _procedure.name();
        Procedure.reloadProcedure( _ctx, name );
        _procedure = Procedure.getProcedure( _ctx, name, true );
    }

    /**
     * Checks each request parameter name, both as given and upper-cased, against the declared
     * names. It reloads at most once, on the first name found in neither form. Example: p_flow
     * matches a declared P_FLOW, while an undeclared x triggers the reload.
     */
    private void checkParametersMatch(Procedure proc, Set<String> parameterNames) throws SQLException, IOException {
        Set<String> declared = proc.parameterNames(); 
        for(String param: parameterNames) {
            String upperCase = param.toUpperCase();
            if(!declared.contains(upperCase)&&!declared.contains( param )){
                reloadProcedure();
                break;
            }
        }
    }
    
    public int getErrCode(){
        return _errCode;
    }
    
    /**
     * Calls the page-retrieval statement, which returns the page text as a VARCHAR buffer, a CLOB,
     * or both, plus the file flag and document type used by later downloads. Headers are split
     * from the body at the first blank line. A non-null CLOB wins over the buffer because its
     * result is assigned last. Returns null when the call failed or neither output has content.
     */
    public OWAResults getPage() throws SQLException, IOException {
        CLOB clob = null;
        OracleCallableStatement getPageCall = null;
        String buffer = null;
        try {
            getPageCall = getStatement(OWAStatement.GET_PAGE.text());
            getPageCall.registerOutParameter(1, Types.VARCHAR);
            getPageCall.registerOutParameter(2, Types.CLOB);
            getPageCall.registerOutParameter(3, Types.VARCHAR);
            getPageCall.registerOutParameter(4, Types.VARCHAR);
            getPageCall.execute();
            buffer = getPageCall.getString(1);
            clob =  (CLOB)getPageCall.getClob( 2 );
            // parseBoolean gives true only for the text true in any case, so null or any other
            // value means not a file.
            _isFile = Boolean.parseBoolean( getPageCall.getString( 3 ));
            _docInfo = getPageCall.getString( 4 );
            
            
        } catch(SQLException e) {
            JDBCException.checkForDbLimitExceeded(e);
            if(_ctx.isDebug()){
                _ctx.debug("\n get_page FAILED:" + e.getMessage());
            }
            _ctx.handleError(e);
        } finally {
            Closeables.close(getPageCall);
            getPageCall = null;
        }
        OWAResults result = null;
        // Example: Content-type: text/html, a blank line, then <p>x gives header text
        // Content-type: text/html and body <p>x. Text with no blank line is taken as headers only.
        if(buffer != null && !buffer.equals( "" )) {
            int idx = buffer.indexOf( "\n\n" );
            
            if(idx == -1) {
                LOG.finest( "End of response headers not found, assuming response has no body") ;
                result = new OWAResults( buffer, "" );
            } else {
                String headers = buffer.substring( 0, idx );
                buffer = buffer.substring( idx+2 );
                result = new OWAResults(headers, buffer );           
            }
            
        } 
        if(clob != null) {
            // CLOB positions start at 1, so idx is the first newline of the blank line, and
            // getSubString(1, idx) takes the headers plus that newline. OWAResults later skips
            // idx+1 characters. Example: 20 header characters put the blank line at 21; 21
            // characters are read as headers and 22 are skipped, the last being the second
            // newline.
            long idx = clob.position( "\n\n", 1);
            if(-1 == idx) { 
                LOG.finest( "End of response headers not found, assuming response has no body") ;
                String headers = clob.getSubString( 1, (int) clob.getLength() );
                result = new OWAResults( headers, "" );
            } else {
                String headers = clob.getSubString( 1, (int) idx );
                result = new OWAResults( headers, clob, idx+1 );
            }     
        }
        return result;
    }

    /**
     * Sends the headers and CGI-style variables as two parallel index tables with their count, and
     * stores the session id the call returns. The flag is set before the call, so later calls on
     * this instance do nothing even if the first one failed.
     */
    public void init(HttpServletRequest req ) throws IOException {        
        if(!_initialized) {
            _initialized = true;
            Headers headers = getHeaders(req);
            OracleCallableStatement owaInitCall = null;
            try {
                owaInitCall = getStatement(OWAStatement.INIT.text());
                // The table length and element count both equal the header count. The element size
                // is the longest name, or for the values the longest value, so every entry fits.
                owaInitCall.setPlsqlIndexTable( 1, headers.getNames(), headers.getSize(), headers.getSize(), Types.VARCHAR, headers.getMaxNameLength() );
                owaInitCall.setPlsqlIndexTable( 2, headers.getValues(), headers.getSize(), headers.getSize(), Types.VARCHAR, headers.getMaxValueLength() );
                owaInitCall.setInt( 3, headers.getSize() );
                owaInitCall.registerOutParameter(4, Types.VARCHAR);
                owaInitCall.execute();
                _sid = owaInitCall.getString(4);
                _ctx.debug("SID: " + _sid+" ");
             
            } catch(SQLException e) {
                JDBCException.checkForDbLimitExceeded(e);
                if(_ctx.isDebug()){
                    // toSQL renders the headers as assignment statements, making the failing input
                    // readable in debug output.
                    _ctx.debug("\n INIT FAILED: " + e.getMessage() +"\n" + headers.toSQL());
                }
                _ctx.handleError(e);
            } finally {
                Closeables.close( owaInitCall );
            }
        } 
    }
    
    public boolean isFileDownload() {
        return _isFile;
    }
    
    /**
     * logMe enables logging if apex.log.enable is configured.  The apex.log.procedure
     * should name a stored procedure taking the parameters:
     * 
     *        p_init_statement
     *        p_init_args
     *        p_init_vals
     *        p_plsql_statement
     *        p_args
     *        p_vals
     * 
     * @param procSQL - The text of the ModApex procedure called.  
     */
    private static final String LOG_ME = "begin %s (\n"+
    "        p_init_statement     => ?,\n" + 
    "        p_init_args          => ?,\n" + 
    "        p_init_vals          => ?,\n" +
    "        p_plsql_statement \t=> ?,\n" +
    "        p_args               => ?,\n" + 
    "        p_vals               => ?);\n" + 
    " end; ";
    
    /**
     * Runs only when apex.log.enable is true and apex.log.procedure names a procedure. It passes
     * the init statement text with the headers built by init, the executed block, and every
     * request value paired with its name. SQL and IO failures are only written to debug output.
     */
    public void logMe(String procSQL){
        boolean log = Boolean.parseBoolean(GlobalConfiguration.globalConfiguration().get( "apex.log.enable", "false" ));
        String logProc = GlobalConfiguration.globalConfiguration().get( "apex.log.procedure", null );
        if(log && logProc != null) {
            OracleCallableStatement stmt = null;
           
            try {
                // The procedure name is spliced into the block text because a procedure name can't
                // be a bind variable.
                String sql = String.format( LOG_ME, logProc );
                stmt = getStatement(sql);
                stmt.setString( 1, OWAStatement.INIT.text() );
                // Each index table is declared with room for 1000 entries of up to 1024
                // characters, while only getSize entries are sent.
                stmt.setPlsqlIndexTable( 2,_header.getNames(), 1000, _header.getSize(), Types.VARCHAR , 1024);
                stmt.setPlsqlIndexTable( 3,_header.getValues(), 1000, _header.getSize(), Types.VARCHAR, 1024 );
                stmt.setString(4, procSQL);
                Set<String> params = _ctx.getParameterNames();
                ArrayList<String> args = new ArrayList<>();
                ArrayList<String> values = new ArrayList<>();
                // A name with several values appears once per value, keeping args and values
                // aligned by index. Example: a=1, a=2, b=3 gives args a, a, b and values 1, 2, 3.
                for(String name: params){
                    for(String value: _ctx.getParameterValues( name )) {
                        args.add( name );
                        values.add( value );
                    }
                }
                String[] argArr = new String[args.size()];
                args.toArray( argArr );
                String[] valuesArr = new String[values.size()];
                values.toArray( valuesArr );
                stmt.setPlsqlIndexTable( 5,argArr, 1000, argArr.length,  Types.VARCHAR, 1024  );
                stmt.setPlsqlIndexTable( 6,valuesArr, 1000, valuesArr.length,  Types.VARCHAR, 1024 );
                stmt.execute();
            } catch(SQLException e) {
                JDBCException.checkForDbLimitExceeded(e);
              _ctx.debug("logger not installed: "+e.getLocalizedMessage());
            } catch(IOException e) {
                _ctx.debug(e.getLocalizedMessage());
            } finally {
                Closeables.close( stmt );
            }
        }
    }
    
    /**
     * Resolves the procedure named by the request and keeps it for execute. A lookup error is
     * logged, not thrown, and leaves _procedure at its earlier value, which is null unless a
     * definition was loaded before; null gives false.
     */
    public boolean validateProcedure(){
        String rawProc = _ctx.getProcedureName();
        _ctx.debug( "Validating: "+rawProc + "\n");
        try {
            _procedure = Procedure.getProcedure( _ctx, rawProc, true );
        } catch(IOException e) {
            LOG.severe( e );
        } catch(SQLException e) {
            JDBCException.checkForDbLimitExceeded(e);
            LOG.severe( e );
        }
        return _procedure==null?false:_procedure.isValid();
        
    }
    
    /**
     * Binds each name in params at its 1-based position. An argument whose data type or type name
     * is PL/SQL TABLE gets all its request values as a VARCHAR index table sized to the value
     * count. Any other argument gets the single value from getParameter.
     */
    private void bind(OracleCallableStatement stmt, String name, ArrayList<String> params ) throws SQLException, UnsupportedEncodingException, IOException {
        Procedure p = Procedure.getProcedure( _ctx, name );
        Argument a = null;
        int i = 0;
        for(String key : params){
            i++;
            String value = _ctx.getParameter( key );
            // Argument lookup uses the upper-cased name, so a lower-case request name still finds
            // its declared argument.
            a =  p.getArgument( key.toUpperCase() );
            if(a != null && (a.getDataType().equals( PLSQL_TABLE ) || a.getTypeName().equals( PLSQL_TABLE ))){               
                String[] vals = _ctx.getParameterValues( key );
                if(_ctx.isDebug()) {
                	StringBuilder b = new StringBuilder();
                	b.append(key+": {");
                	b.append(Iterables.join(Iterables.iterable(vals), ", "));
                	b.append("}");
                    _ctx.debug(b.toString());
                }
                // vals is non-null because execute passes only names with values. 32767 is the
                // largest VARCHAR2 length PL/SQL allows.
                stmt.setPlsqlIndexTable( i,vals, vals.length, vals.length, Types.VARCHAR, 32767 );
            } else {
                // An empty string is bound as a typed SQL NULL; a null value goes through
                // setString as is.
                if(value!= null && value.equals( "" )) {
                    stmt.setNull( i, Types.VARCHAR );
                } else {
                    stmt.setString( i, value);
                }
                
                if(_ctx.isDebug()) {
                    _ctx.debug(key+"= "+value+"\n");
                }
            }
        }   
    }
  
    /**
     * Opens the stream of a BFILE download.
     * @throws IOException 
     * @throws SQLException 
     */
    private InputStream downloadBFile() throws SQLException, IOException {
        OracleCallableStatement stmt = getStatement(OWAStatement.DOWNLOAD_BFILE.text());
        try {
            stmt.registerOutParameter(1, OracleTypes.BFILE);
            stmt.execute();
            BFILE bfile = stmt.getBFILE(1);
            // The BFILE and statement travel with the returned stream, so the statement is left
            // open here and released when the stream is closed.
            return Closeables.alsoClose( bfile.getBinaryStream(), bfile, stmt );
        } catch (SQLException | RuntimeException e) {
            // No stream was handed out to close the statement.
            Closeables.close(stmt);
            throw e;
        }
    }
    
    /**
     * Same as the BFILE case but reads a BLOB output; the statement stays open for as long as the
     * returned stream.
     */
    private InputStream downloadBlob() throws SQLException, IOException {
        OracleCallableStatement stmt = getStatement(OWAStatement.DOWNLOAD_BLOB.text());
        try {
            stmt.registerOutParameter(1, Types.BLOB);
            stmt.execute();
            BLOB b = stmt.getBLOB(1);
            return Closeables.alsoClose(b.getBinaryStream(), b, stmt);
        } catch (SQLException | RuntimeException e) {
            // No stream was handed out to close the statement.
            Closeables.close(stmt);
            throw e;
        }
    }
    /**
     * Always reports success itself. SQL failures from the delegate reach execute's handler, while
     * IO failures propagate to the caller.
     */
    private boolean executeFlexibleParameters() throws SQLException, IOException {
        FlexibleParameters.execute(_ctx);
        return true;
    }
    /**
     * Builds the variables init sends: every request header under its own name, then fixed
     * CGI-style entries derived from the request, then the context's extra headers. The result
     * also stays in _header for logMe, and values are null where the request lacks that header.
     */
    private Headers getHeaders(HttpServletRequest req) {
        _header = new Headers();
        String headerName = null;
        for(Enumeration<String> headers = req.getHeaderNames(); headers.hasMoreElements();) {
            headerName = headers.nextElement();
            _header.addHeader(headerName, req.getHeader(headerName));
        }
                                            
        _header.addHeader("APEX_LISTENER_VERSION", Version.INSTANCE.getVersion());
        _header.addHeader("DAD_NAME", "");
        _header.addHeader("DOC_ACCESS_PATH","");
        _header.addHeader("DOCUMENT_TABLE","");
        _header.addHeader("GATEWAY_IVERSION","3");
        _header.addHeader("GATEWAY_INTERFACE","CGI/1.1");
        _header.addHeader("HTTP_ACCEPT",req.getHeader("accept"));
        _header.addHeader("HTTP_ACCEPT_ENCODING", req.getHeader("accept-encoding"));
        _header.addHeader("HTTP_ACCEPT_LANGUAGE", req.getHeader("accept-language"));
        _header.addHeader("HTTP_ACCEPT_CHARSET", req.getHeader("accept-charset"));
        _header.addHeader( "HTTP_COOKIE", req.getHeader("cookie"));
        _header.addHeader( "HTTP_IF_MODIFIED_SINCE", req.getHeader("if-modified-since"));
        _header.addHeader( "HTTP_IF_NONE_MATCH", req.getHeader("if-none-match"));
        
        // HTTP_HOST carries the port only when isStandardPort is false. Example: server app on
        // port 8080 gives app:8080.
        if(isStandardPort(req)){
            _header.addHeader("HTTP_HOST", req.getServerName());
        } else {
            _header.addHeader("HTTP_HOST", req.getServerName() + ":" + req.getServerPort());
        }
        _header.addHeader("HTTP_ORACLE_ECID", "");
        _header.addHeader( "HTTP_PORT", req.getServerPort()+"");
        _header.addHeader( "HTTP_REFERER", req.getHeader("referer"));
        _header.addHeader("HTTP_USER_AGENT", req.getHeader("user-agent"));
        _header.addHeader("PATH_ALIAS"," ");
        // PATH_INFO is the last URI segment including its leading slash, and SCRIPT_NAME below is
        // everything before that slash. Example: /app/f gives SCRIPT_NAME /app and PATH_INFO /f.
        _header.addHeader("PATH_INFO", req.getRequestURI().substring(req.getRequestURI().lastIndexOf("/")));
        _header.addHeader( "PLSQL_GATEWAY","WebDb");
        
        _header.addHeader( "QUERY_STRING",  req.getQueryString());
        _header.addHeader( "REMOTE_ADDR", req.getRemoteAddr());
        // Without a container-authenticated user, REMOTE_USER falls back to the connection
        // principal's name, or null when there is no principal.
        if(req.getRemoteUser()==null) {
            String remoteUser = null;
        	JDBCPrincipal jdbcPrincipal = _ctx.jdbcPrincipal();
        	if(jdbcPrincipal!=null) {
        		remoteUser = jdbcPrincipal.getName();
        	}
            _header.addHeader( "REMOTE_USER", remoteUser);
        } else {
            _header.addHeader( "REMOTE_USER", req.getRemoteUser());
        }
        
        _header.addHeader("REQUEST_CHARSET","AL32UTF8");
        
        _header.addHeader( "REQUEST_IANA_CHARSET",Text.defaultEncoding());
        _header.addHeader( "REQUEST_METHOD", req.getMethod());
        _header.addHeader( "REQUEST_PROTOCOL", req.getScheme());
        _header.addHeader( "REQUEST_SCHEME", req.getScheme());
       
        _header.addHeader( "SCRIPT_NAME", req.getRequestURI().substring(0,req.getRequestURI().lastIndexOf("/")));
        _header.addHeader("SCRIPT_PREFIX","");
        _header.addHeader( "SERVER_NAME", req.getServerName());
        _header.addHeader( "SERVER_PORT",  req.getServerPort()+"");
        _header.addHeader( "SERVER_PROTOCOL", req.getProtocol());
        _header.addHeader("SERVER_SOFTWARE", "Mod-Apex");
        
        _header.addHeader( "WEB_AUTHENT_PREFIX", " ");
        // Extra headers are appended after the standard entries, so a repeated name appears twice
        // in the tables.
        List<Header> extras = _ctx.getExtraHeaders();
        if(extras != null) {
            for(Header h: extras) {
                _header.addHeader( h.getName(), h.getValue() );
            }
        }          
        return _header;
    }
    
    private boolean isStandardPort(HttpServletRequest req){
        // True for port 443 on a secure request, and for port 80 whether or not the request is
        // secure.
        return req.isSecure()&&req.getServerPort()==443||req.getServerPort()==80;
    }
   
 
    /**
     * Every gateway call is prepared on the context's connection, and each caller closes its own
     * statement.
     */
    private OracleCallableStatement getStatement( String sql)  throws SQLException, IOException {
        return (OracleCallableStatement) _ctx.getConnection().prepareCall(sql);  
    }
    
    /**
     * Keeps names and values in two parallel lists, so index i of getNames matches index i of
     * getValues. It also tracks the longest name and value, which init uses as bind sizes.
     */
    public static class Headers {
        public Headers() {
        }
        
        /**
         * Uses the given lists as they are; the maximum lengths stay 0 for entries already in
         * them.
         */
        public Headers(ArrayList<String> names, ArrayList<String> values) {
            _names = names;
            _values = values;
        }
       
        public void addHeader(String name, String value) {
            _names.add( name );
            _values.add( value );
            if(name.length() > maxNameLen) {
                maxNameLen = name.length();
            }
            // A null value is still stored as an entry but doesn't count toward the maximum value
            // length.
            if(value != null && value.length() > maxValueLen) {
                maxValueLen = value.length();
            }
        }
        public int getMaxNameLength(){
            return maxNameLen;
        }
        public int getMaxValueLength() {
            return maxValueLen;
        }
        public String[] getNames(){
            String[] ret = new String[_names.size()];
            _names.toArray( ret );
            return ret;
        }
        public int getSize(){
            return _names.size();
        }
        public String[] getValues(){
            String[] ret = new String[_values.size()];
            _values.toArray( ret );
            return ret;
        }
        public String toSQL() {
            StringBuilder sb = new StringBuilder();
            for(int i=0; i<_names.size(); i++){
             // Numbers entries from 1, matching PL/SQL index-table subscripts in the debug text.
             sb.append( "nm(" + (1+i) + ") := '"+_names.get(i)+"';\n" );
             sb.append( "vl(" + (1+i) + ") := '"+_values.get(i)+"';\n" );
            }
            return sb.toString();
        }
        
        private ArrayList<String> _names =new ArrayList<>();
        private ArrayList<String> _values = new ArrayList<>();
        private int maxNameLen =0;
        private int maxValueLen = 0;
    }
    /**
     * Set by the first init call so the headers are sent at most once per instance.
     */
    private  boolean _initialized = false;
    private final ModApexContext _ctx;
   
    /**
     * Document type set by getPage; B selects a BLOB download and F a BFILE.
     */
    private String _docInfo = null;
    /**
     * Stays 0 until a SQL failure in execute; then it holds 201 or 306 for those PLS errors,
     * otherwise the exception's error code.
     */
    private int _errCode = 0;
    /**
     * Headers built by init, read again by logMe.
     */
    private Headers _header;
    private boolean _isFile;
    private Procedure _procedure;
    private String _sid;
    private static final String PLSQL_TABLE ="PL/SQL TABLE";
    private static final Log LOG = Log.get( OWA.class );
}
