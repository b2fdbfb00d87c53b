/*
 * Holds the state of one HTTP request that runs a database procedure and streams its output back.
 * The constructor collects request parameters under lower-cased names, derives the procedure name
 * from the path, and registers the request with the statistics singleton. Output goes through the
 * write methods, which count bytes and can gzip-compress. The connection is opened lazily from the
 * JDBCPrincipal request attribute and released by closeConnection. close() runs once: it finishes
 * the gzip stream, flushes the response, releases the connection and ends the statistics record.
 */
package oracle.dbtools.apex;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.apex.cache.CacheManager;
import oracle.dbtools.apex.statistics.Request;
import oracle.dbtools.apex.statistics.Statistics;
import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.diagnostics.DiagnosticContext;
import oracle.dbtools.common.diagnostics.Diagnostics;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.Throwables;
import oracle.dbtools.common.util.URLEncoding;
import oracle.ucp.jdbc.ValidConnection;

public class ModApexContext implements Closeable {

  private static final Log LOG = Log.get(ModApexContext.class);

  public static final String JDBC_PRINCIPAL = "jdbcPrincipal"; //$NON-NLS-1$

  public static final String TENANT_IDENTIFIER_ATTRIBUTE = "tenantIdentifier";

  private static final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss");

  private OWA _owa = null;

  /**
   * While true, every write goes through _gzipoutputstream instead of writing directly to _out.
   */
  private boolean _zip = false;

  /**
   * Created on the first compressed write, not in setZip, and closed in close() so the gzip
   * trailer reaches the response.
   */
  private GZIPOutputStream _gzipoutputstream = null;

  private final DiagnosticContext _diagnosticContext;
  private final HttpServletResponse _resp;
  private final ServletOutputStream _out;
  private final ServletContext _ctx;
  private HttpServletRequest _req;
  /**
   * Null until the first startTimer call; each key maps to the millisecond time at which that
   * timer started.
   */
  private HashMap<String, Long> _timers;
  /**
   * Opened by getConnection on first use and reused for the rest of the request until
   * closeConnection sets it back to null.
   */
  private Connection _conn;

  /**
   * Each value is a String for a name seen once, or an ArrayList<String> once the same name has
   * been added again; keys are always lower-cased by addValue.
   */
  private final HashMap<String, Object> _parameters;

  private boolean _isClosed;

  private boolean _cacheFiles;

  private final Request _statRequest;

  /**
   * Counts uncompressed bytes, because the total is added before any data goes into the gzip
   * stream.
   */
  private double _bytesWritten = 0;

  private final long _startTime;

  private final boolean _monitoring = false;

  private final String _procedureName;

  private final boolean _flexibleParameters;

  /**
   * Null until addHeader is first called, so getExtraHeaders can return null.
   */
  private ArrayList<Header> _extraHeaders;

  private final ErrorResponse _errorResponse;

  public ModApexContext(ServletContext ctx, HttpServletRequest req, HttpServletResponse resp, ErrorResponse errorResponse) throws IOException {
    _diagnosticContext = diagnostics().diagnosticContext(req);
    _ctx = ctx;
    _req = req;

    _resp = resp;

    _errorResponse = errorResponse;

    // Taking the output stream here means the response's writer cannot also be used for this
    // request.
    _out = resp.getOutputStream();

    _isClosed = false;
    _conn = null;
    _owa = new OWA(this);


    // Must exist before the parameter loop and before getProcedureName, which may add a "p" value.
    _parameters = new HashMap<String, Object>();

    debugRequest(req);

    // collect the request parameters, keyed by lower-cased name
		final Enumeration<String> paramNames = req.getParameterNames();
		while (paramNames.hasMoreElements()) {
			final String name = paramNames.nextElement();
			// Repeated names keep every value; for example ?a=1&A=2 ends up as "a" mapped to the
			// list [1, 2].
			for (final String value : req.getParameterValues(name)) {
				addValue(name, value);
			}
		}

    // setup statistics
    _statRequest = new Request(this);
    _startTime = System.currentTimeMillis();
    Statistics.getInstance().addRequest(_statRequest);

    if (isMonitorInfo()) {
      _statRequest.setMonitorInfo(sdf.format(_startTime));
    }

    // Runs after the request parameters are collected, so a "p" added here is appended to any
    // existing values rather than replaced by them.
    _procedureName = getProcedureName(req);
    _flexibleParameters = usesFlexibleParameters(req);

  }

  /**
   * Logs the method, URI, query, headers and cookies only when diagnostics are enabled; getCookies
   * returns null when the request has no cookies.
   */
  private void debugRequest(HttpServletRequest req) {
    if (isDebug()) {
      debug("\n==== Processing Request: ====\n");
      StringBuilder requestPath = new StringBuilder();
      requestPath.append(req.getMethod());
      requestPath.append(' ');
      requestPath.append(req.getRequestURI());
      String queryString = req.getQueryString();
      if (!NullOrEmpty.nullOrEmpty(queryString)) {
        requestPath.append('?');
        requestPath.append(queryString);
      }
      debug(requestPath.toString());

      debug("\n==== Headers in Request ====\n");
      Enumeration<String> headers = req.getHeaderNames();
      String key = null;
      while (headers.hasMoreElements()) {
        key = headers.nextElement();
        debug(key + ": " + req.getHeader(key));
      }
      debug("\n==== Cookies in Request ====\n");
      Cookie[] cookies = req.getCookies();
      if (cookies != null) {
        for (int i = 0; i < cookies.length; i++) {
          Cookie c = cookies[i];
          String name = c.getName();
          String value = c.getValue();
          debug(name + " =  " + value);
        }
      }
    }
  }

  public ErrorResponse errorResponse() {
    return _errorResponse;
  }

  /**
   * A path that starts with "/!", such as "/!my_proc", selects flexible parameter passing;
   * getProcedureName strips that "!".
   */
  private boolean usesFlexibleParameters(HttpServletRequest req) {
    String path = getPath(req);
    if (path.startsWith("/!")) {
      return true;
    }
    return false;
  }

  public String getMimeType(String filename) {
    return _ctx.getMimeType(filename);
  }

  public Request getRequest() {
    return _statRequest;
  }

  public double getBytesWritten() {
    return _bytesWritten;
  }

  public long getStartTime() {
    return _startTime;
  }

  public String getProcedureName() {
    return _procedureName;
  }

  public boolean hasFlexibleParameters() {
    return _flexibleParameters;
  }

  /**
   * CLOB results are read in chunks of 8192 characters and each chunk goes through write(String).
   * Any I/O or SQL error is logged and ends the output early without throwing, and the reader is
   * always closed.
   */
  public void write(OWAResults results) {
    if (results.isClob()) {
      Reader reader = null;
      try {
        reader = results.getCharacterStream();
        char[] buff = new char[8192];
        int cnt;
        String s = null;
        while ((cnt = reader.read(buff)) != -1) {
          s = new String(buff, 0, cnt);
          write(s);
        }
      } catch (IOException e) {
        LOG.severe(e);
        return;
      } catch (SQLException e) {
        JDBCException.checkForDbLimitExceeded(e);
        LOG.severe(e);
        return;
      } finally {
        Closeables.close(reader);
        reader = null;
      }
    } else {
      try {
        write(results.getContent());
      } catch (UnsupportedEncodingException e) {
        LOG.severe(e);
        return;
      } catch (IOException e) {
        LOG.severe(e);
        return;
      }
    }
  }

  /**
   * A null string writes nothing. The bytes come from Text.getBytes and are counted before the
   * write, so they are counted even if the write then fails.
   */
  public void write(String s) throws UnsupportedEncodingException, IOException {
    if (s != null) {
      byte[] bytes = Text.getBytes(s);
      _bytesWritten += bytes.length;
      if (_zip) {
        if (_gzipoutputstream == null) {
          _gzipoutputstream = new GZIPOutputStream(_out);
        }
        _gzipoutputstream.write(bytes);
      } else {
        if (s != null) {
          _out.write(bytes);
        }
      }
    }
  }

  /**
   * Writes only the first cnt bytes of buffer, which lets callers reuse a partly filled read
   * buffer.
   */
  public void write(byte[] buffer, int cnt) throws IOException {
    _bytesWritten += cnt;
    if (_zip) {
      if (_gzipoutputstream == null) {
        _gzipoutputstream = new GZIPOutputStream(_out);
      }
      _gzipoutputstream.write(buffer, 0, cnt);
    } else {
      _out.write(buffer, 0, cnt);
    }
  }

  public void debug(String msg) {
    _diagnosticContext.log(msg);
  }

  public boolean isZip() {
    return _zip;
  }

  /**
   * Turning zip on sets the Content-Encoding header, so it must happen before the response is
   * committed and before the first write. Turning it off does not remove a header that was already
   * set.
   */
  public void setZip(boolean zip) {
    _zip = zip;
    if (zip) {
      _resp.setHeader("Content-Encoding", "gzip");
    }
  }

  public GZIPOutputStream getGzipoutputstream() {
    return _gzipoutputstream;
  }

  public boolean isDebug() {
    return _diagnosticContext.enabled();
  }

  public HttpServletResponse getHttpServletResponse() {
    return _resp;
  }

  /**
   * A valid connection is committed and reset through the principal before it is closed; an
   * invalid one is closed without a commit. If any step fails, the error is logged and a second
   * close is attempted. In every case _conn is cleared.
   */
  public void closeConnection() {
    if (_conn != null) {
      try {
        if (isValid(_conn)) {
          _conn.commit();
          jdbcPrincipal().reset(_conn);
          Closeables.close(_conn);
        } else {
          _conn.close();
        }
      } catch (Exception e) {
        LOG.severe(e);
        // The connection still goes back to its pool.
        Closeables.close(_conn);
      }
      _conn = null;
    }
  }

  /**
   * Connections that are not from the UCP pool count as valid.
   */
  private static boolean isValid(Connection conn) throws SQLException {
    if (conn instanceof ValidConnection) {
      return ((ValidConnection)conn).isValid();
    }
    return true;
  }

  /**
   * The _isClosed flag makes repeated calls do nothing. The gzip stream is closed before
   * flushBuffer so its trailer is written, and flush errors are ignored so the connection and
   * statistics are still released.
   */
  public void close() {

    if (!_isClosed) {
      _isClosed = true;
      Closeables.close(_gzipoutputstream);
      _gzipoutputstream = null;


      if (_resp != null) {
        try {
          _resp.flushBuffer();
        } catch (Exception e) {
          // do nothing
        }
      }
      closeConnection();

      Statistics.getInstance().finishRequest(_statRequest);

      debug("==== Request Processed ====");
    }
  }

  public void setHttpServletRequest(HttpServletRequest req) {
    _req = req;
  }

  public HttpServletRequest getHttpServletRequest() {
    return _req;
  }

  public void startTimer(String key) {
    long time = System.currentTimeMillis();

    if (_timers == null) {
      _timers = new HashMap<String, Long>();
    }
    _timers.put(key, time);
  }

  /**
   * Requires an earlier startTimer call with the same key; otherwise the lookup finds no value and
   * unboxing it fails.
   */
  public long getElapsedTime(String key) {
    long time = System.currentTimeMillis();
    long oldTime = _timers.get(key).longValue();
    return (time - oldTime);
  }

  public void printElapsedTime(String key) {
    if (isDebug()) {
      long time = System.currentTimeMillis();
      long oldTime = _timers.get(key).longValue();
      debug(key + ": " + (time - oldTime) + " ms");
    }
  }

  /**
   * Returns null when the request has no JDBCPrincipal attribute. After the first successful call,
   * the same connection is returned until closeConnection runs.
   */
  public Connection getConnection() throws SQLException, IOException {
    JDBCPrincipal jdbcPrincipal = jdbcPrincipal();
    if (_conn == null && jdbcPrincipal != null) {
      String tenantIdentifier = tenantIdentifier();
      _conn = jdbcPrincipal.connection(tenantIdentifier);
    }

    return _conn;
  }

  protected JDBCPrincipal jdbcPrincipal() {
    return (JDBCPrincipal)_req.getAttribute(JDBC_PRINCIPAL);
  }

  protected String tenantIdentifier() {
    return (String)_req.getAttribute(TENANT_IDENTIFIER_ATTRIBUTE);
  }



  public void addHeader(String name, String value) {
    if (_extraHeaders == null) {
      _extraHeaders = new ArrayList<Header>();
    }
    _extraHeaders.add(new Header(name, value));
  }

  public List<Header> getExtraHeaders() {
    return _extraHeaders;
  }

  /**
   * Values are merged under the lower-cased name; for example addValue("A","1") and then
   * addValue("a","2") store "a" as the list ["1","2"].
   */
  public void addValue(String name, String value) {
    name = name.toLowerCase();

    if (isDebug()) {
      debug("request parameter: " +  name + "=" + value);
    }

    if (_parameters.get(name) == null) {
      _parameters.put(name, value);
    } else if (_parameters.get(name) instanceof ArrayList) {
      ((ArrayList)_parameters.get(name)).add(value);
    } else if (_parameters.get(name) instanceof String) {
      String temp = (String)_parameters.get(name);
      _parameters.put(name, new ArrayList<String>());
      ((ArrayList)_parameters.get(name)).add(temp);
      ((ArrayList)_parameters.get(name)).add(value);
    }
  }

  /**
   * Returns null both for unknown names and for names with several values; use getParameterValues
   * to get those.
   */
  public String getParameter(String key) {
    debug(_parameters.toString());
    debug(key + "=" + _parameters.get(key.toLowerCase()));
    if (_parameters != null && _parameters.get(key.toLowerCase()) instanceof String) {
      return (String)_parameters.get(key.toLowerCase());
    }

    return null;
  }

  public Set<String> getParameterNames() {
    if (_parameters != null) {
      // This is the map's live key set, so later calls to addValue show up in it.
      return _parameters.keySet();
    }
    return Collections.emptySet();
  }

  /**
   * Always returns a new array, so changing it does not change the stored values.
   */
  public String[] getParameterValues(String key) {
    if (_parameters != null) {
      Object obj = _parameters.get(key.toLowerCase());
      if (obj != null) {
        if (obj instanceof String) {
          return new String[] { (String)obj };
        }
        ArrayList<String> values = (ArrayList)_parameters.get(key.toLowerCase());
        String[] ret = new String[values.size()];
        values.toArray(ret);
        return ret;
      }
    }
    return null;
  }

  /**
   * Logs the stack trace, marks the statistics record as failed, sends an internal error response
   * and then closes this context.
   */
  public void handleError(Exception e) {
    debug(Throwables.stackTrace(e));
    _statRequest.setError(true, e.getLocalizedMessage(), new Date());
    _errorResponse.internalError(e);
    close();
  }

  /**
   * Unlike handleError(Exception), this leaves the context open, so the caller still has to call
   * close().
   */
  public void handleError(int statusCode, String errorMessage) {
    String msg = "HTTP Status Code: " + statusCode + "  " + errorMessage;
    _statRequest.setError(true, msg, new Date());
    _errorResponse.error(statusCode);
  }

  public boolean isClosed() {
    return _isClosed;
  }

  public OWA getOWA() {
    return _owa;
  }

  public boolean isCacheFiles() {
    return CacheManager.getInstance().isCachingEnabled();
  }

  public String[] getPreProcessProcedures() {
    return getProcessorProcedureNames("procedure.preProcess");
  }

  public String[] getPostProcessProcedures() {
    return getProcessorProcedureNames("procedure.postProcess");
  }

  /**
   * Splits a comma-delimited configuration value, so for example "a.pre,b.pre" gives two names; a
   * missing key gives null.
   */
  public String[] getProcessorProcedureNames(String key) {
    String procedures = GlobalConfiguration.globalConfiguration().get(key);
    if (procedures == null) {
      return null;
    }

    return Text.commaDelimited(procedures);
  }

  public boolean isMonitorInfo() {
    return false;
  }

  /**
   * The path is the request URI after the context path. A GET of "/100/1" with no query splits
   * into ["", "100", "1"], so the procedure becomes "f" with p=100:1. An empty last segment, as
   * for "/", falls back to misc.defaultPage (default "apex"), which is parsed like a URL: its
   * query values are added and its decoded path is used as the procedure name.
   */
  private String getProcedureName(HttpServletRequest req) {
    String path = getPath(req);
    String rawProc = path.substring(path.lastIndexOf("/") + 1);
    String[] parts = path.split("/");
    String queryString = req.getQueryString();
    // a bare GET of /<app>/<page> is mapped to procedure f with p=<app>:<page>
    if (parts.length == 3 && queryString == null && req.getMethod().equals("GET")) {
      rawProc = "f";
      addValue("p", parts[1] + ":" + parts[2]);
    } else if (rawProc == null || rawProc.equals("")) {
      String defaultPage = GlobalConfiguration.globalConfiguration().get("misc.defaultPage", "apex");
      if (isDebug()) {
        debug( "Using default page: " + defaultPage);
      }
      QueryString query = QueryString.parse(defaultPage);
      for (String name : query) {
        Iterable<String> values = query.values(name);
        for (String value : values) {
          addValue(name, value);
          if (isDebug()) {
            debug("Adding query parameter parsed from defaultPage: " + name + ": " + value);
          }
        }
      }
      rawProc = URLEncoding.decode(query.path());
    }

    // Strips the "!" prefix that marks flexible parameters, so "/!proc" runs "proc".
    if (rawProc.startsWith("!")) {
      rawProc = rawProc.substring(1);
    }

    LOG.fine("Using Procedure:" + rawProc);
    return rawProc;
  }

  private static final Diagnostics diagnostics() {
    return ServiceLocator.acquire(Diagnostics.class);
  }

  /**
   * Removes the context path from the URI, which stays undecoded; for example, a context "/ords"
   * and URI "/ords/x/y" give "/x/y".
   */
  static String getPath(HttpServletRequest req) {
    return req.getRequestURI().substring(req.getContextPath().length());
  }


}
