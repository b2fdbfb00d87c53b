/*
 * Stand-in for Grizzly 1.9's com.sun.grizzly.tcp.http11.GrizzlyRequest (not the maker's code):
 * the request that an adapter serves.
 */
package com.sun.grizzly.tcp.http11;

import com.sun.grizzly.tcp.Request;

public class GrizzlyRequest {

    public GrizzlyRequest(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }

    public String getHeader(String name) {
        return request.getServletRequest().getHeader(name);
    }

    public String getRequestURI() {
        return request.getServletRequest().getRequestURI();
    }

    public StringBuffer getRequestURL() {
        return request.getServletRequest().getRequestURL();
    }

    private final Request request;
}
