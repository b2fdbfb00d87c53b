/*
 * Puts a Basic-authentication and role check in front of a Grizzly servlet adapter. In doService
 * the caller comes from the remote user already set on the underlying request, or else from the
 * Authorization header checked against the realm. The decoded path below the context path is then
 * tested against the role constraints added through addRequiredRoles. Only an allowed request
 * reaches the servlet, wrapped in SecureServletRequest so the servlet sees that user. The
 * constructor swaps the context inside the inherited adapter by reflection, so the adapter and its
 * servlet config share one MimeTypesServletContext.
 */
package oracle.dbtools.standalone;

import com.sun.grizzly.http.servlet.HttpServletRequestImpl;
import com.sun.grizzly.http.servlet.HttpServletResponseImpl;
import com.sun.grizzly.http.servlet.ServletAdapter;
import com.sun.grizzly.http.servlet.ServletConfigImpl;
import com.sun.grizzly.tcp.http11.GrizzlyRequest;
import com.sun.grizzly.tcp.http11.GrizzlyResponse;
import com.sun.grizzly.util.buf.MessageBytes;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Base64;

/**
 * Secured wrapper around {@link ServletAdapter}.
 */
class SecureServletAdapter extends ServletAdapter {

    /**
     * The steps run in this order. The realm is stored first. Next the context path is taken from
     * servletContext and set through super.setContextPath, because this class's own setContextPath
     * ignores every call. Then the servlet path is set to empty. Last comes the reflective patch
     * that points the inherited context fields at servletContext.
     */
    SecureServletAdapter(Realm realm, MimeTypesServletContext servletContext) {
        super(".", null, servletContext, new HashMap(), new HashMap(), Collections.emptyList());

        this.realm = realm;
        super.setContextPath(servletContext.getContextPath());
        super.setServletPath("");

        patchServletContext(servletContext);
    }

    /**
     * Relies on the inherited context being the MimeTypesServletContext placed there by
     * patchServletContext; the listener name is passed on unchanged.
     */
    @Override
    public void addServletListener(String listenerName) {
        ((MimeTypesServletContext) super.getServletCtx()).addListener(listenerName);
    }

    /**
     * The user is found and authorized first, so a 401 goes out before any redirect or servlet
     * work. An authorized request for the bare context path gets only the redirect, and everything
     * else reaches super.doService. Any Throwable, including one thrown by the servlet, is logged
     * and turned into a 500 error page, so no exception leaves this method.
     */
    @Override
    public void doService(GrizzlyRequest request, GrizzlyResponse response) {

        // When the inherited initialize flag is set, super.start() runs before this request is
        // handled.
        if (initialize) {
            super.start();
        }

        try {
            User user = authenticate(request);
            // A null user is still authorized when no constraint matches the path; see authorize.
            if (!authorize(user, path(request))) {
                // authentication failed, request the authentication
                response.addHeader("WWW-Authenticate", "Basic realm=\"" + realm.name() + "\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            } else if (checkForTrailingSlashOnContextPath(request, response)) {

                // The request wrapper carries the authenticated user, which is null for an
                // unsecured path without credentials. It is stored under the inherited
                // REQUEST_RESPONSE_NOTES key, together with a plain response wrapper, before
                // super.doService runs.
                request.getRequest().setNote(REQUEST_RESPONSE_NOTES, new SecureServletRequest(request, user));
                response.getResponse().setNote(REQUEST_RESPONSE_NOTES, new HttpServletResponseImpl(response));
                super.doService(request, response);

            }
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "service exception:", t);
            customizeErrorPage(response, "Internal Error", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }


    @Override
    public String getName() {
        return name;
    }

    /**
     * Ignores every call, so the context path set in the constructor cannot be changed afterwards.
     */
    @Override
    public final void setContextPath(String contextPath) {
    }

    public void setLoadOnStartup() {
        setProperty("load-on-startup", "1");
    }

    public void setName(String servletName) {
        name = servletName;
    }

    @Override
    public String toString() {
        Servlet servlet = getServletInstance();
        StringBuilder buf = new StringBuilder("{");
        buf.append(getServletPath());
        if (servlet == null) {
            buf.append("no servlet");
        } else {
            buf.append(servlet.getClass().getName());
        }
        buf.append(", ");
        buf.append(constraints);
        buf.append("}");

        return buf.toString();
    }

    @Override
    protected void configureServletEnv() throws ServletException {
        super.configureServletEnv();
    }

    /**
     * Constraints keep the order they were added in. A path counts as secured when any constraint
     * matches it, and a user passes when they hold a role from any matching constraint, so a new
     * constraint can both secure more paths and accept more roles on paths already secured.
     */
    void addRequiredRoles(String pattern, List<String> roles) {
        constraints.add(new ResourceConstraint(pattern, roles));
    }

    /**
     * A remote user already on the underlying request wins, and no password is checked for it;
     * only when there is none is the Authorization header read. A malformed header, an unknown
     * name or a wrong password yields null rather than an error, and authorize then decides
     * whether null is enough.
     */
    private User authenticate(GrizzlyRequest request) throws IOException {
        User user = externalUser(request);
        if (user == null) {
            // unable to get the user name from the containing web server
            String value = request.getHeader("Authorization");
            if (value != null && !value.trim().isEmpty()) {
                // Splitting "Basic <token>" on the scheme word gives an empty first part and the
                // token, so exactly two parts are needed; a header without "Basic" gives one part,
                // a header with the word twice gives three, and both are refused.
                String parts[] = value.split("Basic\\s*");
                if (parts.length == 2) {
                    try {
                        // The token is decoded as UTF-8 text; a token that is not Base64 ends
                        // authentication with null.
                        value = new String(Base64.base64ToByteArray(parts[1].trim()), SSHA.UTF8);
                    } catch (IllegalArgumentException e) {
                        return null; // not Base64
                    }
                    parts = value.split(":", 2);
                    // The decoded text must split at its first colon into a name and a password.
                    // The name is trimmed; the password is taken as it is.
                    if (parts.length == 2) {
                        // For decoded text "admin:se:cret" the name is "admin" and the password
                        // "se:cret"; text with no colon gives one part and no user.
                        String name = parts[0].trim();
                        char[] credentials = parts[1].toCharArray();
                        User candidate = realm.user(name);
                        if (candidate != null) {
                            // A name the realm does not know, or a password validate rejects,
                            // leaves the user null.
                            if (candidate.validate(credentials)) {
                                user = candidate;
                            }
                        }
                    }
                }
            }
        }
        return user;
    }

    /**
     * A path that no constraint matches is open to anyone, even a null user; a matched path needs
     * a non-null user holding a role from a matching constraint.
     */
    private boolean authorize(User user, String path) {
        boolean authorized = false;
        if (!secured(path)) {
            // path is not secured so anyone can access it
            authorized = true;
        } else if (user != null && isUserInRole(user, path)) {
            // secured path, authenticated user is in required role so able to access
            authorized = true;
        }
        return authorized;
    }

    private boolean checkForTrailingSlashOnContextPath(GrizzlyRequest request, GrizzlyResponse response) {
        String absolutePath = request.getRequestURI();
        String contextPath = getServletCtx().getContextPath();
        if (contextPath.equals(absolutePath) && !"/".equals(contextPath)) {
            // absolutePath is pointing to /context-path, this will prevent
            // any relative ref to resolve path, redirect 
            response.setHeader("Location", request.getRequestURL() + "/");
            response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
            return false;
        }
        return true;
    }

    /**
     * A name the realm knows maps to that realm user with its roles. Any other name is wrapped in
     * an ExternalUser, so a remote user never leads to a null result.
     */
    private User externalUser(GrizzlyRequest request) {
        User user = null;
        MessageBytes mb = request.getRequest().getRemoteUser();
        if (mb != null) {
            String remoteUser = mb.toString();
            if (remoteUser != null) {
                user = realm.user(remoteUser);
                if (user == null) {
                    user = new ExternalUser(remoteUser);
                }
            }
        }
        return user;
    }

    /**
     * Returns on the first matching constraint that grants one of its roles; constraints whose
     * pattern does not match are ignored even when the user holds their roles.
     */
    private boolean isUserInRole(User user, String path) {
        for (ResourceConstraint constraint : constraints) {
            if (constraint.matches(path)) {
                if (constraint.isUserInRole(user)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void patchServletContext(ServletContext servletContext) {
        /**
         * Replaces, through reflection, the servletCtx field of ServletAdapter
         * and the servletContextImpl field of its servletConfig with the given
         * context, so that both refer to the same MimeTypesServletContext.
         */
        try {
            // Any failure in these steps, such as a missing field, is swallowed and leaves the
            // inherited fields as the super constructor set them.
            Class clazz = ServletAdapter.class;

            //1. patch servletCtx in ServletAdapter

            Field f = clazz.getDeclaredField("servletCtx");
            f.setAccessible(true);
            f.set(this, servletContext);

            //2. patch servletContextImpl in servletConfig

            f = clazz.getDeclaredField("servletConfig");
            f.setAccessible(true);
            ServletConfigImpl servletConfig = (ServletConfigImpl) f.get(this);

            // The field is looked up on the config object's runtime class, because
            // getDeclaredField sees only fields declared by that exact class.
            clazz = servletConfig.getClass();
            f = clazz.getDeclaredField("servletContextImpl");
            f.setAccessible(true);
            f.set(servletConfig, servletContext);

        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Strips the context path by its length and URL-decodes the rest; URI "/app/a%20b" with
     * context path "/app" gives "/a b", and a "+" also decodes to a space. Constraints are matched
     * against this decoded form.
     */
    private String path(GrizzlyRequest request) {
        String encoded = request.getRequestURI().substring(getContextPath().length());
        try {
            // UTF-8 is a charset every Java platform must support, so this catch only wraps a case
            // that cannot occur.
            return URLDecoder.decode(encoded, "UTF-8");
        } catch (UnsupportedEncodingException shouldnotBePossible) {
            throw new RuntimeException(shouldnotBePossible);
        }
    }

    /**
     * A path is secured as soon as any constraint's pattern matches it, whatever roles that
     * constraint lists.
     */
    private boolean secured(String path) {
        for (ResourceConstraint constraint : constraints) {
            if (constraint.matches(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes each header value as its own "Name: value" line ending in CRLF, so a header sent
     * twice appears on two lines.
     */
    private static String string(HttpServletRequest request) {
        StringBuilder b = new StringBuilder();
        Enumeration<String> names = request.getHeaderNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            Enumeration<String> values = request.getHeaders(name);
            while (values.hasMoreElements()) {
                String value = values.nextElement();
                b.append(name);
                b.append(": ");
                b.append(value);
                b.append("\r\n");
            }
        }
        return b.toString();
    }
    /**
     * Filled by addRequiredRoles and read on each request by secured and isUserInRole.
     */
    private final List<ResourceConstraint> constraints = new ArrayList<ResourceConstraint>();
    private String name;
    private final Realm realm;

    /**
     * One URL pattern with the roles allowed to access it; holding any one of the roles is enough.
     */
    private class ResourceConstraint {

        /**
         * The roles are copied into this constraint's own list, so later changes to the caller's
         * list do not reach it.
         */
        private ResourceConstraint(String pattern, List<String> requiredRoles) {
            this.pattern = pattern;
            this.requiredRoles.addAll(requiredRoles);
        }

        @Override
        public String toString() {
            return "{" + pattern + ", " + requiredRoles + "}";
        }

        boolean isUserInRole(User user) {
            for (String role : requiredRoles) {
                if (user.isInRole(role)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A missing leading slash is added before the URLPatterns test, so "" becomes "/" and "x"
         * becomes "/x".
         */
        boolean matches(String path) {
            if (!path.startsWith("/"))
                path = "/" + path;
            return URLPatterns.matches(pattern, path);
        }
        private final String pattern;
        private final List<String> requiredRoles = new ArrayList<String>();
    }

    /**
     * Reports the user found by authenticate through the standard servlet security methods and
     * decodes the path info.
     */
    private static final class SecureServletRequest extends HttpServletRequestImpl {

        @Override
        public String getPathInfo() {
            // With a root context path the result is "" whatever the URI; otherwise the inherited
            // path info is URL-decoded, and null stays null.
            if ("/".equals(getContextPath())) {
                // when the context path is exactly "/" an empty path is returned
                return "";
            }

            String encoded = super.getPathInfo();
            if (encoded == null) {
                return null;
            }
            try {
                return URLDecoder.decode(encoded, "UTF-8");
            } catch (UnsupportedEncodingException shouldnotBePossible) {
                throw new RuntimeException(shouldnotBePossible);
            }
        }

        @Override
        public String getRemoteUser() {
            // With no user, which happens on an unsecured path without credentials, this returns
            // null and isUserInRole returns false.
            if (user != null) {
                return user.getName();
            }
            return null;
        }

        @Override
        public Principal getUserPrincipal() {
            return user;
        }

        @Override
        public boolean isUserInRole(String role) {
            if (user != null) {
                return user.isInRole(role);
            }
            return false;
        }

        @Override
        public String toString() {
            return string(this);
        }
        private final User user;

        /**
         * The user may be null; each accessor checks for that.
         */
        private SecureServletRequest(GrizzlyRequest request, User user) throws IOException {
            super(request);
            this.user = user;
        }
    }
}
