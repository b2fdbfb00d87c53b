/*
 * Pairs a translatable message with a target string naming what the message is about, such as
 * "uri", "request.body" or "db.limit" in the endpoint. Both toString forms delegate to the
 * message, so the target never appears in text output. render writes a list of reasons as an HTML
 * unordered list.
 */
package oracle.dbtools.rt.web;

import java.io.PrintWriter;
import java.util.Locale;

import oracle.dbtools.common.Translatable;

public class Reason implements Translatable
{
    private final Translatable reason;
    private final String target;

    private Reason(String target, Translatable reason) {
        this.target = target;
        this.reason = reason;        
    }
    
    public Translatable reason() {
        return reason;
    }

    public String target() {
        return target;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString(Iterable<Locale> localePreference)
    {
        return reason.toString(localePreference);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return reason.toString();
    }
    
    public static Reason reason(String target, Translatable reason) {
        return new Reason(target, reason);
    }

    public static void render(PrintWriter writer, Iterable<Reason> reasons)
    {
        writer.print("<ul>");
        for (Reason reason : reasons) {
            writer.print("<li>");
            // print(Object) writes the message's plain toString, so the list is not localized.
            writer.print(reason.reason());
            writer.print("</li>");
        }
        writer.print("</ul>");
    }
}
