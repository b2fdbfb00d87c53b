/*
 * Stand-in for Grizzly 1.9's com.sun.grizzly.tcp.Request (not the maker's code): the low-level
 * request, here an HTTP or AJP request received by the embedded Apache Tomcat.
 */
package com.sun.grizzly.tcp;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.sun.grizzly.util.buf.MessageBytes;

public class Request {

    public Request(HttpServletRequest request) {
        this.request = request;
    }

    public void setNote(int index, Object value) {
        notes.put(index, value);
    }

    public Object getNote(int index) {
        return notes.get(index);
    }

    /**
     * The user that the front web server names over AJP, or null.
     */
    public MessageBytes getRemoteUser() {
        String user = request.getRemoteUser();
        // A request with no remote user gives null here. Grizzly's request always gives a
        // MessageBytes, which is empty then.
        return user == null ? null : new MessageBytes(user);
    }

    /**
     * The request of the HTTP engine that this stand-in hands on to.
     */
    public HttpServletRequest getServletRequest() {
        return request;
    }

    private final HttpServletRequest request;
    private final Map<Integer, Object> notes = new HashMap<Integer, Object>();
}
