/*
 * Classifies a request path against a slash-terminated prefix, telling a path that lacks only the
 * trailing slash apart from one that does not fit at all.
 */
package oracle.dbtools.common.config.db;

/**
 * How a path stands to a prefix that ends with a slash.
 */
enum PathMatch {
    NO_MATCH, MATCH, MISSING_TRAILING_SLASH;

    /**
     * MATCH when the path starts with the prefix; MISSING_TRAILING_SLASH when it is the prefix
     * but for the prefix's trailing slash.
     */
    static PathMatch startsWith(String prefixWithSlash, String path) {
        if (path.startsWith(prefixWithSlash)) {
            return MATCH;
        }
        // Example: prefix "/ords/" with path "/ords" gives MISSING_TRAILING_SLASH, while "/ordsx"
        // gives NO_MATCH because "/ordsx/" differs.
        if ((path + "/").equals(prefixWithSlash)) {
            return MISSING_TRAILING_SLASH;
        }
        return NO_MATCH;
    }
}
