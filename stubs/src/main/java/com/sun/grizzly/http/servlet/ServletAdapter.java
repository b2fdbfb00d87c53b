/*
 * Stand-in for Grizzly 1.9's com.sun.grizzly.http.servlet.ServletAdapter (not the maker's code):
 * serves one servlet in a ServletContextImpl. start sets the context's init parameters and
 * listeners and initialises the servlet; doService hands each request to the servlet.
 */
package com.sun.grizzly.http.servlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import com.sun.grizzly.tcp.http11.GrizzlyAdapter;
import com.sun.grizzly.tcp.http11.GrizzlyRequest;
import com.sun.grizzly.tcp.http11.GrizzlyResponse;

public class ServletAdapter extends GrizzlyAdapter {

    protected ServletAdapter(String publicDirectory, String servletName, ServletContextImpl servletCtx,
            Map<String, String> contextParameters, Map<String, String> servletInitParameters, List<String> listeners) {
        super(publicDirectory, servletName);
        this.name = servletName;
        this.servletCtx = servletCtx;
        this.contextParameters = contextParameters;
        this.servletInitParameters = servletInitParameters;
        this.listeners = listeners;
        this.servletConfig = new ServletConfigImpl(this, servletCtx, servletInitParameters);
    }

    /**
     * Sets up the context and initialises the servlet; the next calls do nothing.
     */
    @Override
    public synchronized void start() {
        if (!initialize) {
            return;
        }
        try {
            configureServletEnv();
            if (servletInstance != null) {
                servletInstance.init(servletConfig);
            }
            initialize = false;
        } catch (ServletException e) {
            logger.log(Level.SEVERE, "servlet start:", e);
        }
    }

    @Override
    public void service(GrizzlyRequest request, GrizzlyResponse response) {
        doService(request, response);
    }

    /**
     * The request and response kept in note REQUEST_RESPONSE_NOTES are used when they are set.
     */
    public void doService(GrizzlyRequest request, GrizzlyResponse response) {
        try {
            HttpServletRequestImpl req = (HttpServletRequestImpl) request.getRequest().getNote(REQUEST_RESPONSE_NOTES);
            HttpServletResponseImpl res = (HttpServletResponseImpl) response.getResponse().getNote(REQUEST_RESPONSE_NOTES);
            if (req == null) {
                req = new HttpServletRequestImpl(request);
            }
            if (res == null) {
                res = new HttpServletResponseImpl(response);
            }
            req.setContext(servletCtx, contextPath, servletPath);
            servletInstance.service(req, res);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "service exception:", t);
            customizeErrorPage(response, "Internal Error", 500);
        }
    }

    public void customizeErrorPage(GrizzlyResponse response, String message, int status) {
        try {
            response.getResponse().getServletResponse().sendError(status, message);
        } catch (IOException e) {
            logger.log(Level.FINE, "error page:", e);
        }
    }

    protected void configureServletEnv() throws ServletException {
        servletCtx.setContextPath(contextPath);
        servletCtx.setBasePath(getRootFolder());
        servletCtx.setInitParameter(contextParameters);
        servletCtx.initListeners(listeners);
    }

    public void addServletListener(String listenerName) {
        listeners.add(listenerName);
    }

    public void addContextParameter(String name, String value) {
        contextParameters.put(name, value);
    }

    public void addInitParameter(String name, String value) {
        servletInitParameters.put(name, value);
    }

    public String getName() {
        return name;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setServletPath(String servletPath) {
        this.servletPath = servletPath;
    }

    public String getServletPath() {
        return servletPath;
    }

    public void setServletInstance(Servlet servletInstance) {
        this.servletInstance = servletInstance;
    }

    public Servlet getServletInstance() {
        return servletInstance;
    }

    public void setProperty(String name, Object value) {
        // The property is stored and never read here, unlike Grizzly, which reads properties such
        // as load-on-startup.
        properties.put(name, value);
    }

    public void destroy() {
        if (servletInstance != null && !initialize) {
            servletInstance.destroy();
        }
        if (servletCtx != null) {
            servletCtx.destroyListeners();
        }
    }

    protected ServletContextImpl getServletCtx() {
        return servletCtx;
    }

    protected boolean initialize = true;

    public static final int REQUEST_RESPONSE_NOTES = 29;

    private final String name;
    private ServletContextImpl servletCtx;
    private ServletConfigImpl servletConfig;
    private final Map<String, String> contextParameters;
    private final Map<String, String> servletInitParameters;
    private final List<String> listeners;
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private Servlet servletInstance;
    private String contextPath = "";
    private String servletPath = "";
}
