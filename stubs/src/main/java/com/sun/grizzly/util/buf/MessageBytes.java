/*
 * Stand-in for Grizzly 1.9's com.sun.grizzly.util.buf.MessageBytes (not the maker's code): a
 * value of a request, read with toString.
 */
package com.sun.grizzly.util.buf;

public final class MessageBytes {

    public MessageBytes(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    private final String value;
}
