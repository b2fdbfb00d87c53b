package oracle.dbtools.common.config.db;

import java.net.URI;
import java.util.regex.Pattern;

import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.util.URLEncoding;

/** 
* INTERNAL USE ONLY
*/
public class PoolMap
{
  /** 
  * INTERNAL USE ONLY
  */
	PoolMap(String pattern,
			    String poolName,
			    String workspaceIdentifier, 
			    String serviceName,
			    PoolMapType type,      // This is the type of PoolMap
			    long updated           // This is the last time it was updated
			    )
	{
		// _regex is left null here and compiled on the first REGEX match; _failed starts false so
		// that first compile is attempted.
		_type = type;
		_workspaceIdentifier = workspaceIdentifier;
		_poolName = poolName;
		_failed = false;
		_lastUpdate = updated;
		_pattern = pattern;
		_serviceName = serviceName;
	}
	
  /** 
  * INTERNAL USE ONLY
  */
	public String contextPath(String contextPath, String uri) {
    String pseudoContextPath = contextPath;
    
    // BASE_PATH appends the normalized, encoded base path to the context path, e.g. "/ords" with
    // pattern "hr/" gives "/ords/hr". BASE_URL replaces the context path with the raw path of the
    // base URL. REGEX keeps the context path unchanged.
    switch (_type) {
      case BASE_PATH: {
        String basePath = URLEncoding.encodePath(normalizeBasePath(_pattern));
  
        
        pseudoContextPath = contextPath + basePath;
        break;
      }
      
      case BASE_URL: {
        String baseUrl = normalizeBaseUrl(_pattern, uri);
        URI u = URIs.create(baseUrl);
        
        pseudoContextPath = u.getRawPath();
        
        break;
      }

      // Fall-through for other cases. We 
      // have already done the best we can programmatically
      default: break;
    }
    
    return pseudoContextPath;
  }
  
  /** 
  * INTERNAL USE ONLY
  */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    PoolMap other = (PoolMap) obj;
    // _failed and _lastUpdate take no part in equality, and hashCode uses the same fields as this
    // method.
    if (_pattern == null) {
      if (other._pattern != null) {
        return false;
      }
    } else if (!_pattern.equals(other._pattern)) {
      return false;
    }
    if (_poolName == null) {
      if (other._poolName != null) {
        return false;
      }
    } else if (!_poolName.equals(other._poolName)) {
      return false;
    }
    if (_regex == null) {
      if (other._regex != null) {
        return false;
      }
    } else if (!_regex.equals(other._regex)) {
      return false;
    }
    if (_serviceName == null) {
      if (other._serviceName != null) {
        return false;
      }
    } else if (!_serviceName.equals(other._serviceName)) {
      return false;
    }
    if (_type != other._type) {
      return false;
    }
    if (_workspaceIdentifier == null) {
      if (other._workspaceIdentifier != null) {
        return false;
      }
    } else if (!_workspaceIdentifier.equals(other._workspaceIdentifier)) {
      return false;
    }
    return true;
  }
  
  /** 
  * INTERNAL USE ONLY
  */
  @Override
  public int hashCode() {
    // Must hash exactly the fields compared in equals.
    final int prime = 31;
    int result = 1;
    result = prime * result + (_pattern == null ? 0 : _pattern.hashCode());
    result = prime * result + (_poolName == null ? 0 : _poolName.hashCode());
    result = prime * result + (_regex == null ? 0 : _regex.hashCode());
    result = prime * result + (_serviceName == null ? 0 : _serviceName.hashCode());
    result = prime * result + (_type == null ? 0 : _type.hashCode());
    result = prime * result + (_workspaceIdentifier == null ? 0 : _workspaceIdentifier.hashCode());
    return result;
  }

  /** 
  * INTERNAL USE ONLY
  */
	public long lastUpdated() {
		return _lastUpdate;
	}

  /** 
  * INTERNAL USE ONLY
  */
  public String pathInfo(String contextPath, String uri) {
    // Path info is taken relative to the context path from contextPath(), so a base-path or
    // base-url prefix is excluded from it.
    String pseudoContextPath = contextPath(contextPath, uri);
    
    return URIs.pathInfo(pseudoContextPath, uri);
  }
  
  /** 
  * INTERNAL USE ONLY
  */
  public String poolIdentifier(String contextPath, String uri /* uri is provided if you need it - but you don't for the current types */) {
    // The pool name is combined with the service name only when a service name is set.
    String poolIdentifier = _poolName;
    
    if (_serviceName != null) {
      poolIdentifier = DatabaseConfig.poolIdentifier(_poolName, _serviceName);
    }
    
    return poolIdentifier;
  }

  /** 
  * INTERNAL USE ONLY
  */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("PoolMap [_failed=");
    builder.append(_failed);
    builder.append(", _lastUpdate=");
    builder.append(_lastUpdate);
    builder.append(", _pattern=");
    builder.append(_pattern);
    builder.append(", _poolName=");
    builder.append(_poolName);
    builder.append(", _regex=");
    builder.append(_regex);
    builder.append(", _type=");
    builder.append(_type);
    builder.append(", _workspaceIdentifier=");
    builder.append(_workspaceIdentifier);
    builder.append(", _serviceName=");
    builder.append(_serviceName);
    builder.append("]");
    return builder.toString();
  }

  /** 
  * INTERNAL USE ONLY
  */
	public PoolMapType type() {
		return _type;
	}
  
  /** 
  * INTERNAL USE ONLY
  */
	public String workspaceIdentifier() {
		return _workspaceIdentifier;
	}

  /** 
  * INTERNAL USE ONLY
  */
	boolean matches(String contextPath, String uri) {
		boolean matches = false;
		
		if (PoolMapType.REGEX == _type) {
			// The pattern is compiled once, case-insensitively. A compile failure is logged once
			// and remembered in _failed, so later calls return false without retrying.
			if (!_failed && _regex == null) {
				try {
					_regex = Pattern.compile(_pattern, Pattern.CASE_INSENSITIVE);
				} catch (Exception e) {
					LOG.warning(e);
					_failed = true;
				}
			}
			
			// When compilation failed, _regex is still null and must not be used.
			if (!_failed) {
				// matches() requires the whole uri to match the pattern, not just a part of it.
				matches = _regex.matcher(uri).matches();
			}
		}
		else if (PoolMapType.BASE_PATH == _type && _pattern != null) {
			matches = basePathMatches(contextPath, uri);
		}
		else if (PoolMapType.BASE_URL == _type && _pattern != null) {
      matches = baseUrlMatches(_pattern, uri);
    }
		
    // A missing service only produces a warning. The map still reports a match.
    if (matches && _serviceName != null) {
      if (!DatabaseConfig.serviceExists(_poolName, _serviceName)) {
        LOG.warning("Cannot create a connection for: " + DatabaseConfig.poolIdentifier(_poolName, _serviceName));
      }
    }
    
		return matches;
	}
	
  /** 
  * INTERNAL USE ONLY
  */
	String pattern() {
		return _pattern;
	}
	
  /** 
  * INTERNAL USE ONLY
  */
	String poolName() {
		return _poolName;
	}
  
  /** 
  * INTERNAL USE ONLY
  */
  String serviceName() {
    return _serviceName;
  }
  
  
/**
 * boolean basePathMatches(String contextPath, String uri)
 * @param contextPath
 * @param uri
 * @return true if uri is a match using the base-path pattern - false otherwise
 * @throws InvalidBaseException if the uri matches but lacks the trailing slash
 */
private boolean basePathMatches(String contextPath, String uri)
{
  PathMatch matches = PathMatch.NO_MATCH;
  
  String path = URIs.pathInfo(contextPath, uri);
  
  // A null path info means the uri is outside the context path, so it is no match.
  if (path != null) {
    String prefix = normalizeBasePath(_pattern);
    
    // An empty prefix, from a pattern such as "/" or "", matches every path under the context.
    if (prefix.isEmpty()) {
      matches = PathMatch.MATCH;
    }
    else {
      // The "/" makes the prefix a whole segment. A request equal to the prefix without it comes
      // back as MISSING_TRAILING_SLASH.
      matches = PathMatch.startsWith(prefix+"/", path);
    }
  }

  switch (matches) {
    // The exception carries the uri with the slash that is missing.
    case MISSING_TRAILING_SLASH: throw InvalidBaseException.invalidBase(uri + "/");
    
    case MATCH: return true;
    
    default: return false;
  }
}

  /**
  * boolean baseUrlMatches(String baseUrl, String uri)
  * @param baseUrl
  * @param uri
  * @return true if uri is a match using the base-url pattern - false otherwise
  * @throws InvalidBaseException if the uri matches but lacks the trailing slash
  */
private boolean baseUrlMatches(String baseUrl, String uri)
{
  // The base URL is compared with a single trailing slash, e.g. "host/ords/" becomes "<request
  // scheme>://host/ords/".
  baseUrl = normalizeBaseUrl(baseUrl, uri);
  
  baseUrl = baseUrl + "/";
  
  // The uri is compared exactly as given, without decoding.
  PathMatch matches = PathMatch.startsWith(baseUrl, uri);

  switch (matches) {
    case MISSING_TRAILING_SLASH: throw InvalidBaseException.invalidBase(uri + "/");
    
    case MATCH: return true;
    
    default: return false;
  }
}
  
  /** 
  * INTERNAL USE ONLY
  */
private String normalizeBasePath(String basePath)
{
  // All trailing slashes are removed, so "hr//" becomes "hr" and then "/hr", while "/" becomes "".
  while (basePath.endsWith("/")) {
    // Trim that slash!
    
    basePath = basePath.substring(0, basePath.length() - 1);
  }
  
  // An empty result stays empty, with no leading slash added, so it matches the whole context.
  if (basePath.isEmpty()) return basePath;
  
  if (!basePath.startsWith("/")) {
    basePath = "/" + basePath;
  }
  
  return basePath;
}

  /** 
  * INTERNAL USE ONLY
  */
private String normalizeBaseUrl(String baseUrl, String uri) {
  // A base URL with no http or https scheme borrows the scheme of the request uri.
  if (baseUrl.startsWith("http:") || baseUrl.startsWith("https:")) {
    // Fall through
  }
  else {
    URI u = URIs.create(uri);
    
    baseUrl = u.getScheme() + "://" + baseUrl;
  }
  
  // Only one trailing slash is removed here, unlike normalizeBasePath.
  if (baseUrl.endsWith("/")) {
    // Trim that slash!
    
    baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
  }
  
  return baseUrl;
}

	private static final Log LOG = Log.get(PoolMap.class);
	
	/**
	 * _failed and _regex change after construction, during matches(). All other fields are final.
	 */
	private transient boolean _failed;
	private final transient long _lastUpdate;
	private final String _pattern;
  private final String _poolName;
	private Pattern _regex;
  private final String _serviceName;
	private final PoolMapType _type;
	private final String _workspaceIdentifier;
}
