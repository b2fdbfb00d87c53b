/*
 * Stand-in for Grizzly 1.9's com.sun.grizzly.tcp.Response (not the maker's code): the low-level
 * response, written through the embedded Apache Tomcat.
 */
package com.sun.grizzly.tcp;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import com.sun.grizzly.util.buf.ByteChunk;

public class Response {

    public Response(HttpServletResponse response) {
        this.response = response;
    }

    public void setNote(int index, Object value) {
        notes.put(index, value);
    }

    public Object getNote(int index) {
        return notes.get(index);
    }

    /**
     * The reason phrase; the HTTP engine writes its own.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(int status) {
        response.setStatus(status);
    }

    public void setContentLength(int length) {
        response.setContentLength(length);
    }

    public void setContentType(String type) {
        response.setContentType(type);
    }

    public void setCharacterEncoding(String encoding) {
        response.setCharacterEncoding(encoding);
    }

    public void flushHeaders() throws IOException {
        response.flushBuffer();
    }

    /**
     * Always null here: the body goes through doWrite.
     */
    public SocketChannel getChannel() {
        return null;
    }

    public void doWrite(ByteChunk chunk) throws IOException {
        response.getOutputStream().write(chunk.getBytes(), chunk.getOffset(), chunk.getLength());
    }

    /**
     * The response of the HTTP engine that this stand-in hands on to.
     */
    public HttpServletResponse getServletResponse() {
        return response;
    }

    @Override
    public String toString() {
        return response.getStatus() + " " + message;
    }

    private final HttpServletResponse response;
    private final Map<Integer, Object> notes = new HashMap<Integer, Object>();
    private String message;
}
