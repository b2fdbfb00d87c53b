/*
 * Serves the logon page for GET requests on the logon template path by filling in an HTML sign-on
 * template. values() requires a session and, without one, throws the realm's not-authorized
 * exception to force a new logon. Otherwise it merges the variables decoded from the path with the
 * base URL, the realm id, the session's CSRF token and a sign-on message. That message comes from
 * a PreLogonState in the session, wrapped in a spaced div.
 */
package oracle.dbtools.rt.authentication;

import java.io.Serializable;
import java.util.Map;

import oracle.dbtools.common.authentication.AuthenticationStatus;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.rt.session.SessionState;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.ResourceDispatcher;
import oracle.dbtools.rt.web.TemplateRequestHandler;
import oracle.dbtools.rt.web.TemplateResourceGenerator;

/**
 * Handler for the logon URL.
 */
@Service(provides = ResourceDispatcher.class)
public class LogonFormHandler extends TemplateRequestHandler
{
  public LogonFormHandler()
  {
    super(META_DATA, TEMPLATE);
  }

  @Override
  protected Map<String, String> values(final RequestEntity request)
  {
    final LogonRealm realm = LogonRealm.realm(request);
    final SessionState sessionState = SessionState.session(request);

    // If we have no session object we must force a new logon
    if (sessionState == null) {
      throw realm.notAuthorized(request, AuthenticationStatus.UNKNOWN);
    }

    // Starts from the variables matched in the path; the fixed keys put afterwards replace any
    // path variables of the same name.
    final Map<String, String> values = META_DATA.uriTemplate().decode(request.path());

    values.put("base", request.base());
    values.put("logon-realm", realm.id());
    values.put("csrf-token", sessionState.csrfToken());

    final Serializable state = sessionState.state();
    if (state instanceof PreLogonState) {
      final PreLogonState preLogon = (PreLogonState) state;
      values.put("sign-on-message", spacer(preLogon.signOnMessage()));
    } else {
      // Any other session state gives an empty message, so the key is always present.
      values.put("sign-on-message", "");
    }

    return values;
  }

  /**
   * Handler metadata
   */
  private static final RequestHandlerMetaData META_DATA = RequestHandlerMetaData.builder(LogonRealm.logonTemplate(), HttpMethod.GET).securityConfig(SecurityConfigs.SECURE).build();

  /**
   * Logon form template
   */
  private static final TemplateResourceGenerator TEMPLATE = TemplateResourceGenerator.templateFromUrl(ContentTypes.HTML, "sign-on.html", "sign-on-message");

  /**
   * Null or empty gives ""; "Bad password" becomes "<div>&nbsp;Bad password&nbsp;</div>".
   */
  private String spacer(final String msg)
  {
    final StringBuilder b = new StringBuilder();

    if (!NullOrEmpty.nullOrEmpty(msg)) {
      b.append("<div>&nbsp;");
      b.append(msg);
      b.append("&nbsp;</div>");
    }

    return b.toString();
  }
}
