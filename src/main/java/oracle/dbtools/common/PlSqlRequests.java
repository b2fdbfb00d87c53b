/*
 * Tests whether a request path names a PL/SQL call: the empty or root path matches, anything else
 * must be one segment without a trailing slash.
 */
package oracle.dbtools.common;

public abstract class PlSqlRequests {
    
    public static boolean matchesPlSqlRequest(String path, String queryString) {
        boolean matches = false;
        if (path.isEmpty() || (path.equals("/"))) {
            matches = true;
        } else {
            if (!path.endsWith("/")) {
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                String[] segments = path.split("/");
                if (segments.length == 1) {
                    String segment = segments[0];
                    // Optional leading !, then one to three dot-separated names each starting with
                    // a letter, as in hr.emp_pkg.list or !proc; a.b.c.d fails.
                    matches = segment.matches("^!?(\\p{Alpha}[\\p{Alnum}_$#]*)(\\.\\p{Alpha}[\\p{Alnum}_$#]*){0,2}$"); 
                }
            }
        }
        return matches;
    }
    
    private PlSqlRequests() {
        super();
    }
}
