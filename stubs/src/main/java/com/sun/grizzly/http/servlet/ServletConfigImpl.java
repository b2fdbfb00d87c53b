/*
 * Stand-in for Grizzly 1.9's com.sun.grizzly.http.servlet.ServletConfigImpl (not the maker's
 * code): the configuration that a ServletAdapter hands to its servlet.
 */
package com.sun.grizzly.http.servlet;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class ServletConfigImpl implements ServletConfig {

    ServletConfigImpl(ServletAdapter adapter, ServletContextImpl servletContextImpl, Map<String, String> initParameters) {
        this.adapter = adapter;
        this.servletContextImpl = servletContextImpl;
        this.initParameters = initParameters;
    }

    @Override
    public String getServletName() {
        return adapter.getName();
    }

    @Override
    public ServletContext getServletContext() {
        return servletContextImpl;
    }

    @Override
    public String getInitParameter(String name) {
        return initParameters.get(name);
    }

    @Override
    public Enumeration<String> getInitParameterNames() {
        return Collections.enumeration(initParameters.keySet());
    }

    private final ServletAdapter adapter;
    private ServletContextImpl servletContextImpl;
    private final Map<String, String> initParameters;
}
