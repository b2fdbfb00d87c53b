/*
 * Stand-in for Grizzly 1.9's com.sun.grizzly.http.servlet.HttpServletRequestImpl (not the maker's
 * code): the servlet's view of a request, over the request of the embedded Apache Tomcat, with
 * the context path, servlet path and context of the ServletAdapter that serves it.
 */
package com.sun.grizzly.http.servlet;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequestWrapper;

import com.sun.grizzly.tcp.http11.GrizzlyRequest;

public class HttpServletRequestImpl extends HttpServletRequestWrapper {

    public HttpServletRequestImpl(GrizzlyRequest request) throws IOException {
        super(request.getRequest().getServletRequest());
    }

    void setContext(ServletContextImpl context, String contextPath, String servletPath) {
        this.context = context;
        this.contextPath = contextPath;
        this.servletPath = servletPath;
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    @Override
    public String getServletPath() {
        return servletPath;
    }

    /**
     * The request URI after the context and servlet paths, still encoded; null when nothing is
     * left.
     */
    @Override
    public String getPathInfo() {
        String uri = getRequestURI();
        String prefix = contextPath + servletPath;
        // This is unlike the Servlet API, where the path info is decoded.
        String pathInfo = uri.startsWith(prefix) ? uri.substring(prefix.length()) : uri;
        return pathInfo.isEmpty() ? null : pathInfo;
    }

    @Override
    public ServletContext getServletContext() {
        return context;
    }

    private ServletContextImpl context;
    private String contextPath = "";
    private String servletPath = "";
}
