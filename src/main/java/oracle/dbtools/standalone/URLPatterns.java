package oracle.dbtools.standalone;

/**
 * Servlet url-pattern matching: "/path/*" matches the path and all below it, "*.ext" every path
 * ending in ".ext", "/" every path, any other pattern only the same path.
 */
abstract class URLPatterns {

    static boolean matches(String urlPattern, String path) {
        if ("/".equals(urlPattern)) {
            return true;
        }
        if (urlPattern.endsWith("/*")) {
            String prefix = urlPattern.substring(0, urlPattern.length() - 2);
            return path.equals(prefix) || path.startsWith(prefix + "/");
        }
        if (urlPattern.startsWith("*.")) {
            // substring(1) keeps the dot, so "*.jsp" requires ".jsp" and does not match "/xjsp".
            return path.endsWith(urlPattern.substring(1));
        }
        return urlPattern.equals(path);
    }

    private URLPatterns() {
    }
}
