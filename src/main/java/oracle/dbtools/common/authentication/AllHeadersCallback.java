/*
 * JAAS Callback holding a multi-valued map from header names to values, set and read through its
 * accessors; it stays null until setHeaders.
 */
package oracle.dbtools.common.authentication;

import javax.security.auth.callback.Callback;

import oracle.dbtools.common.util.MultiAssociativeArray;

public class AllHeadersCallback implements Callback {

    public MultiAssociativeArray<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(MultiAssociativeArray<String, String> headers) {
        this.headers = headers;
    }

    private MultiAssociativeArray<String, String> headers; 
    
}
