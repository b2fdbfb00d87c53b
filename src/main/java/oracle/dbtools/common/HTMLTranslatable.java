/*
 * Produces HTML text by placing localized content between a raw prefix and suffix. The Builder
 * collects these parts and builds immutable instances; plain Translatable content is wrapped in
 * EscapedHTML so its text is HTML-escaped at render time, while HTMLTranslatable content is
 * inserted as is, letting fragments nest without double escaping.
 */
package oracle.dbtools.common;

import java.util.Locale;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Text;

public class HTMLTranslatable implements Translatable {
    public static Builder builder() {
        return new Builder();
    }
    
    public static class Builder {
        
        public HTMLTranslatable build() {
            return new HTMLTranslatable(htmlPrefix, content, htmlSuffix);
        }
        
        public Builder html(HTMLTranslatable content) {
            this.content = content;
            return this;
        }
        
        public Builder prefix(CharSequence prefix) {
            this.htmlPrefix = prefix;
            return this;
        }
        
        public Builder suffix(CharSequence suffix) {
            this.htmlSuffix = suffix;
            return this;
        }
        
        /**
         * Routes by runtime type: HTML content goes through html unescaped, and any other
         * Translatable is wrapped so it is escaped when rendered.
         */
        public Builder text(Translatable content) {
            if (content instanceof HTMLTranslatable) {
                return html((HTMLTranslatable)content);
            } else {
                this.content = new EscapedHTML(content);
                return this;
            }
        }
        
        @Override
        public String toString() {
            return build().toString();
        }
        
        private Translatable content;
        private CharSequence htmlPrefix;
        private CharSequence htmlSuffix;
        
        private Builder() {
            super();
        }
    }
    
    private final Translatable content;
    private final CharSequence htmlPrefix;
    
    private final CharSequence htmlSuffix;
    
    private HTMLTranslatable(CharSequence htmlPrefix, Translatable text, CharSequence htmlSuffix) {
        this.htmlPrefix = htmlPrefix;
        this.content = text;
        this.htmlSuffix = htmlSuffix;
    }

    public String toString() {
        return toString(NO_PREFERENCE);
    }

    /**
     * Prefix and suffix are appended unchanged; content is rendered for the locale preference and
     * skipped when null, while a prefix or suffix left null by the builder is appended by
     * StringBuilder as the text null.
     */
    public String toString(Iterable<Locale> localePreference) {
        StringBuilder b = new StringBuilder();
        b.append(htmlPrefix);
        if (null != content) {
            String localized = content.toString(localePreference);
            b.append(localized);
        }
        b.append(htmlSuffix);
        return b.toString();
    }
    
    private static class EscapedHTML implements Translatable {
        private final Translatable text;
        
        private EscapedHTML(Translatable text) {
            this.text = text;
        }

        @Override
        public String toString(Iterable<Locale> localePreference) {
            return Text.escapeHtml(text.toString(localePreference));
        }
    }
    
    /**
     * Empty locale list that the no-argument toString passes down, since renderers expect a
     * non-null preference.
     */
    private static final Iterable<Locale> NO_PREFERENCE = Iterables.empty();
}
