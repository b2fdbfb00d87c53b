/*
 * Stand-in for Grizzly 1.9's com.sun.grizzly.util.buf.ByteChunk (not the maker's code): a slice
 * of a byte array, with the members that oracle.dbtools.standalone calls.
 */
package com.sun.grizzly.util.buf;

public class ByteChunk {

    public void setBytes(byte[] bytes, int offset, int length) {
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    private byte[] bytes = new byte[0];
    private int offset;
    private int length;
}
