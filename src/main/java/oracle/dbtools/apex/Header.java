/*
 * An immutable name and value pair; matches compares only the name and ignores the value.
 */
package oracle.dbtools.apex;

/**
 * A header of a page that a procedure printed.
 */
public class Header {

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Header names are not case sensitive.
     */
    public boolean matches(String name) {
        return this.name.equalsIgnoreCase(name);
    }

    @Override
    public String toString() {
        // Gives the wire form of a header line, e.g. Content-Type and text/html give Content-Type:
        // text/html.
        return name + ": " + value;
    }

    private final String name;
    private final String value;
}
