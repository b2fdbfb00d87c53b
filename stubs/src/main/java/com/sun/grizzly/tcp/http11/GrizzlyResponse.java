/*
 * Stand-in for Grizzly 1.9's com.sun.grizzly.tcp.http11.GrizzlyResponse (not the maker's code):
 * the response that an adapter writes.
 */
package com.sun.grizzly.tcp.http11;

import java.io.IOException;

import com.sun.grizzly.tcp.Response;

public class GrizzlyResponse {

    public GrizzlyResponse(Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }

    public void addHeader(String name, String value) {
        response.getServletResponse().addHeader(name, value);
    }

    public void setHeader(String name, String value) {
        response.getServletResponse().setHeader(name, value);
    }

    public void sendError(int status) throws IOException {
        response.getServletResponse().sendError(status);
    }

    public void setStatus(int status) {
        response.setStatus(status);
    }

    private final Response response;
}
