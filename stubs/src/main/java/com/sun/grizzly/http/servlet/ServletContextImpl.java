/*
 * Stand-in for Grizzly 1.9's com.sun.grizzly.http.servlet.ServletContextImpl (not the maker's
 * code): the context of a web application that ServletAdapters serve, with its init parameters,
 * attributes and listeners. What a Servlet 2.5 container does not offer is refused.
 */
package com.sun.grizzly.http.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

public class ServletContextImpl implements ServletContext {

    /**
     * Makes the named listeners and tells those that listen for it that the context starts.
     */
    protected void initListeners(List<String> listenerClasses) {
        for (String name : listenerClasses) {
            try {
                Object listener = Class.forName(name, true, Thread.currentThread().getContextClassLoader()).newInstance();
                listeners.add(listener);
                if (listener instanceof ServletContextListener) {
                    ((ServletContextListener) listener).contextInitialized(new ServletContextEvent(this));
                }
            } catch (Exception e) {
                LOG.log(Level.SEVERE, name, e);
            }
        }
    }

    /**
     * Tells the listeners that the context stops, latest first.
     */
    public void destroyListeners() {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i) instanceof ServletContextListener) {
                ((ServletContextListener) listeners.get(i)).contextDestroyed(new ServletContextEvent(this));
            }
        }
        listeners.clear();
    }

    /**
     * Replaces all init parameters.
     */
    protected void setInitParameter(Map<String, String> parameters) {
        initParameters.clear();
        initParameters.putAll(parameters);
    }

    protected void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    @Override
    public String getMimeType(String file) {
        return URLConnection.guessContentTypeFromName(file);
    }

    @Override
    public String getServerInfo() {
        return "Grizzly stand-in/1.9 (Apache Tomcat/7)";
    }

    @Override
    public int getMajorVersion() {
        return 2;
    }

    @Override
    public int getMinorVersion() {
        return 5;
    }

    @Override
    public String getInitParameter(String name) {
        return initParameters.get(name);
    }

    @Override
    public Enumeration<String> getInitParameterNames() {
        return Collections.enumeration(initParameters.keySet());
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    @Override
    public void setAttribute(String name, Object value) {
        // A null value removes the attribute, but in this stub no ServletContextAttributeListener
        // hears of any change. The Servlet API has the container notify such listeners.
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    @Override
    public String getRealPath(String path) {
        return basePath == null ? null : new File(basePath, path).getAbsolutePath();
    }

    @Override
    public URL getResource(String path) throws MalformedURLException {
        File file = basePath == null ? null : new File(basePath, path);
        return file != null && file.exists() ? file.toURI().toURL() : null;
    }

    @Override
    public InputStream getResourceAsStream(String path) {
        try {
            return basePath == null ? null : new FileInputStream(new File(basePath, path));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getServletContextName() {
        // Gives the context path in this stub. The Servlet API gives the display name from the
        // deployment descriptor, or null when none is declared.
        return contextPath;
    }

    @Override
    public void log(String message) {
        LOG.info(message);
    }

    @Override
    public void log(Exception e, String message) {
        log(message, e);
    }

    @Override
    public void log(String message, Throwable t) {
        LOG.log(Level.SEVERE, message, t);
    }

    @Override
    public ClassLoader getClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }

    @Override
    public int getEffectiveMajorVersion() {
        return getMajorVersion();
    }

    @Override
    public int getEffectiveMinorVersion() {
        return getMinorVersion();
    }

    @Override
    public ServletContext getContext(String uri) {
        return null;
    }

    @Override
    public RequestDispatcher getRequestDispatcher(String path) {
        return null;
    }

    @Override
    public RequestDispatcher getNamedDispatcher(String name) {
        return null;
    }

    @Override
    public Set<String> getResourcePaths(String path) {
        // The Servlet API has given the paths under a folder since 2.3. This stub throws instead.
        throw refused();
    }

    @Override
    public Servlet getServlet(String name) {
        // The Servlet API has getServlet return null and getServlets and getServletNames return an
        // empty enumeration. All three throw in this stub.
        throw refused();
    }

    @Override
    public Enumeration<Servlet> getServlets() {
        throw refused();
    }

    @Override
    public Enumeration<String> getServletNames() {
        throw refused();
    }

    @Override
    public boolean setInitParameter(String name, String value) {
        throw refused();
    }

    @Override
    public ServletRegistration.Dynamic addServlet(String name, String className) {
        throw refused();
    }

    @Override
    public ServletRegistration.Dynamic addServlet(String name, Servlet servlet) {
        throw refused();
    }

    @Override
    public ServletRegistration.Dynamic addServlet(String name, Class<? extends Servlet> type) {
        throw refused();
    }

    @Override
    public <T extends Servlet> T createServlet(Class<T> type) {
        throw refused();
    }

    @Override
    public ServletRegistration getServletRegistration(String name) {
        throw refused();
    }

    @Override
    public Map<String, ? extends ServletRegistration> getServletRegistrations() {
        throw refused();
    }

    @Override
    public FilterRegistration.Dynamic addFilter(String name, String className) {
        throw refused();
    }

    @Override
    public FilterRegistration.Dynamic addFilter(String name, Filter filter) {
        throw refused();
    }

    @Override
    public FilterRegistration.Dynamic addFilter(String name, Class<? extends Filter> type) {
        throw refused();
    }

    @Override
    public <T extends Filter> T createFilter(Class<T> type) {
        throw refused();
    }

    @Override
    public FilterRegistration getFilterRegistration(String name) {
        throw refused();
    }

    @Override
    public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
        throw refused();
    }

    @Override
    public SessionCookieConfig getSessionCookieConfig() {
        throw refused();
    }

    @Override
    public void setSessionTrackingModes(Set<SessionTrackingMode> modes) {
        throw refused();
    }

    @Override
    public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
        throw refused();
    }

    @Override
    public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
        throw refused();
    }

    @Override
    public void addListener(String className) {
        throw refused();
    }

    @Override
    public <T extends EventListener> void addListener(T listener) {
        throw refused();
    }

    @Override
    public void addListener(Class<? extends EventListener> type) {
        throw refused();
    }

    @Override
    public <T extends EventListener> T createListener(Class<T> type) {
        throw refused();
    }

    @Override
    public JspConfigDescriptor getJspConfigDescriptor() {
        throw refused();
    }

    @Override
    public void declareRoles(String... roles) {
        throw refused();
    }

    /**
     * The Servlet 3.0 members also throw here. Grizzly 1.9's class is written for Servlet 2.5 and
     * does not have them.
     */
    private static UnsupportedOperationException refused() {
        return new UnsupportedOperationException("not in Servlet 2.5");
    }

    private String contextPath = "";
    private String basePath;
    private final Map<String, String> initParameters = new HashMap<String, String>();
    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
    private final List<Object> listeners = new ArrayList<Object>();

    private static final Logger LOG = Logger.getLogger(ServletContextImpl.class.getName());
}
