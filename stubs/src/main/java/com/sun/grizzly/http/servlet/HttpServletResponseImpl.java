/*
 * Stand-in for Grizzly 1.9's com.sun.grizzly.http.servlet.HttpServletResponseImpl (not the
 * maker's code): the servlet's view of a response of the embedded Apache Tomcat.
 */
package com.sun.grizzly.http.servlet;

import javax.servlet.http.HttpServletResponseWrapper;

import com.sun.grizzly.tcp.http11.GrizzlyResponse;

public class HttpServletResponseImpl extends HttpServletResponseWrapper {

    public HttpServletResponseImpl(GrizzlyResponse response) {
        super(response.getResponse().getServletResponse());
    }
}
