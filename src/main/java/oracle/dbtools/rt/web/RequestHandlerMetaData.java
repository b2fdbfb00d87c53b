/*
 * Holds the settings that a request handler is matched and checked against: URI template,
 * supported methods, security config, CSRF flag, allowed origins, CORS flag and frame options.
 * Instances come only from Builder, which is obtained through either builder overload, set up with
 * chained setters and finished with build. RequestHandler calls matches(method, path) to decide
 * whether it scores a request, then reads the accessors to fill its Score, to authorize the
 * request, to run the CSRF check and to add the frame options header. equals and hashCode cover
 * all seven fields, so builders given the same settings in the same order yield equal instances.
 */
package oracle.dbtools.rt.web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.uri.URITemplate;

public class RequestHandlerMetaData
{
  /**
   * Copied into the Score built by RequestHandler.choose, which later steers the CORS handling in
   * RequestDispatchers.
   */
  public boolean corsEnabled()
  {
    return corsEnabled;
  }
  
  /**
   * Defaults to DENY, but the builder accepts null, and a null value makes RequestHandler add no
   * frame options header.
   */
  public FrameOptions frameOptions()
  {
    return frameOptions;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    RequestHandlerMetaData other = (RequestHandlerMetaData)obj;
    // Methods are compared as ordered lists, so GET, POST is not equal to POST, GET.
    if (corsEnabled != other.corsEnabled)
      return false;
    if (frameOptions != other.frameOptions)
      return false;
    if (methods == null)
    {
      if (other.methods != null)
        return false;
    }
    else if (!methods.equals(other.methods))
      return false;
    if (originsAllowed == null)
    {
      if (other.originsAllowed != null)
        return false;
    }
    else if (!originsAllowed.equals(other.originsAllowed))
      return false;
    if (securityConfig == null)
    {
      if (other.securityConfig != null)
        return false;
    }
    else if (!securityConfig.equals(other.securityConfig))
      return false;
    if (uriTemplate == null)
    {
      if (other.uriTemplate != null)
        return false;
    }
    else if (!uriTemplate.equals(other.uriTemplate))
      return false;
    if (validateCSRFToken != other.validateCSRFToken)
      return false;
    return true;
  }

  @Override
  public int hashCode()
  {
    // The hash uses the same seven fields as equals, so equal instances always hash equally.
    final int prime = 31;
    int result = 1;
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    result = prime * result + (corsEnabled ? 1231 : 1237);
    result = prime * result + ((frameOptions == null) ? 0 : frameOptions.hashCode());
    result = prime * result + ((methods == null) ? 0 : methods.hashCode());
    result = prime * result + ((originsAllowed == null) ? 0 : originsAllowed.hashCode());
    result = prime * result + ((securityConfig == null) ? 0 : securityConfig.hashCode());
    result = prime * result + ((uriTemplate == null) ? 0 : uriTemplate.hashCode());
    result = prime * result + (validateCSRFToken ? 1231 : 1237);
    return result;
  }

  public boolean matches(CharSequence method, String path)
  {
    // The path is checked first. Methods are compared ignoring case, so "get" matches GET.
    return uriTemplate.matches(path) && matches(method);
  }

  /**
   * Gives the methods in insertion order. RequestHandler joins them with ", " for the Allow header
   * of OPTIONS and lists them in 405 errors.
   */
  public Iterable<CharSequence> methods()
  {
    return methods;
  }

  /**
   * Stays empty unless originsAllowed was called on the builder. It is handed to the Score
   * together with the CORS flag.
   */
  public Iterable<String> originsAllowed()
  {
    return originsAllowed;
  }

  /**
   * Defaults to SecurityConfigs.NONE. RequestHandler reads its constraint and logon realm in
   * authorize and in session, and RequestDispatchers uses its realm to decide whether
   * authentication runs.
   */
  public SecurityConfig securityConfig()
  {
    return securityConfig;
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("RequestHandlerMetaData [corsEnabled=");
    builder.append(corsEnabled);
    builder.append(", frameOptions=");
    builder.append(frameOptions);
    builder.append(", methods=");
    builder.append(methods);
    builder.append(", originsAllowed=");
    builder.append(originsAllowed);
    builder.append(", securityConfig=");
    builder.append(securityConfig);
    builder.append(", uriTemplate=");
    builder.append(uriTemplate);
    builder.append(", validateCSRFToken=");
    builder.append(validateCSRFToken);
    builder.append("]");
    return builder.toString();
  }
  

  public URITemplate uriTemplate()
  {
    return uriTemplate;
  }

  /**
   * When true, RequestHandler compares the csrf_token form field of each POST with the session's
   * token, so the request must already have a session.
   */
  public boolean validateCSRFToken()
  {
    return validateCSRFToken;
  }

  /**
   * For example, with methods GET, POST and a request method of "post", the first comparison
   * fails, the second succeeds and the loop breaks, so the result is true.
   */
  private boolean matches(CharSequence method)
  {
    boolean matches = false;
    // Stops at the first supported method that matches. An empty list never matches.
    for (CharSequence supported : methods)
    {
      matches = matches(supported, method);
      if (matches)
        break;
    }
    return matches;
  }

  /**
   * Both sides are turned into Strings, so any CharSequence type compares by its characters and
   * not by identity.
   */
  private boolean matches(CharSequence supported, CharSequence method)
  {
    return supported.toString().equalsIgnoreCase(method.toString());
  }

  /**
   * Private, so Builder.build is the only way to create an instance. The values are stored as
   * passed, with no checks.
   */
  private RequestHandlerMetaData(Iterable<CharSequence> methods, URITemplate uriTemplate, SecurityConfig securityConfig, boolean validateCSRFToken, Iterable<String> originsAllowed, boolean corsEnabled, FrameOptions frameOptions)
  {
    this.methods = methods;
    this.uriTemplate = uriTemplate;
    this.securityConfig = securityConfig;
    this.validateCSRFToken = validateCSRFToken;
    this.originsAllowed = originsAllowed;
    this.corsEnabled = corsEnabled;
    this.frameOptions = frameOptions;
  }

  public static Builder builder(String uriTemplate, CharSequence... methods)
  {
    // The String is turned into a URITemplate here. The other overload takes a prebuilt template.
    return new Builder(new URITemplate(uriTemplate), methods);
  }

  public static Builder builder(URITemplate uriTemplate, CharSequence... methods)
  {
    return new Builder(uriTemplate, methods);
  }

  public static class Builder
  {
    public RequestHandlerMetaData build()
    {
      // A builder given no methods yields GET only, so a built instance always has at least one
      // method.
      if (methods.isEmpty())
        methods.add(HttpMethod.GET);

      // The methods list is wrapped, not copied, and origins are passed as the builder's own list.
      // Adding to this builder after build also changes the built metadata.
      return new RequestHandlerMetaData(Collections.unmodifiableList(methods), uriTemplate, securityConfig, validateCSRFToken, originsAllowed, corsEnabled, frameOptions);
    }

    public Builder corsEnabled(boolean corsEnabled)
    {
      this.corsEnabled = corsEnabled;
      return this;
    }
    
    public Builder frameOptions(FrameOptions frameOptions)
    {
      this.frameOptions = frameOptions;
      return this;
    }
    
    /**
     * Appends without removing duplicates. A duplicate would appear twice in the Allow header and
     * the 405 list.
     */
    public Builder method(CharSequence... methods)
    {
      Iterables.add(this.methods, Iterables.iterable(methods));
      return this;
    }

    /**
     * Repeated calls add to the same list, so origins build up rather than replace earlier ones.
     */
    public Builder originsAllowed(String... originsAllowed)
    {
      Iterables.add(this.originsAllowed, Iterables.iterable(originsAllowed));
      return this;
    }

    public Builder securityConfig(SecurityConfig securityConfig)
    {
      this.securityConfig = securityConfig;
      return this;
    }

    public Builder validateCSRFToken(boolean validateCSRFToken)
    {
      this.validateCSRFToken = validateCSRFToken;
      return this;
    }

    /**
     * The initial methods go through method(...), so they are appended in the same way as later
     * calls, and a null-free empty array leaves the list empty until build adds GET.
     */
    private Builder(URITemplate uriTemplate, CharSequence... methods)
    {
      this.uriTemplate = uriTemplate;
      method(methods);
    }

    /**
     * Defaults: CORS on, frames denied, no security, CSRF validation off.
     */
    private boolean                    corsEnabled       = true;
    private FrameOptions               frameOptions      = FrameOptions.DENY;
    private final List<CharSequence>   methods           = new ArrayList<>();
    private final List<String>         originsAllowed    = new ArrayList<>();
    private SecurityConfig             securityConfig    = SecurityConfigs.NONE;
    private final URITemplate          uriTemplate;
    private boolean                    validateCSRFToken = false;

  }

  private final boolean          corsEnabled;
  private final FrameOptions     frameOptions;
  private final Iterable<CharSequence>   methods;
  private final Iterable<String> originsAllowed;
  private final SecurityConfig   securityConfig;
  private final URITemplate      uriTemplate;
  private final boolean          validateCSRFToken;
}
