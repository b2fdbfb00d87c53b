/*
 * Turns an Accept-Language value into an ordered list of locales and uses it to pick a locale
 * folder under a root URI. The preference methods split the header, rank each entry with Weighting
 * in a TreeSet and keep the locales in ranked order. choose passes the root and this preference to
 * the shared BEST_MATCHES cache, whose BestLocaleMatch tries each locale's folders through
 * bestMatch and asPath, then the "en" default, then the root itself. reset clears that shared
 * cache, and equals and hashCode decide which preferences share a cache key.
 */
package oracle.dbtools.rt.locale;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.common.util.TransformCache;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.RequestEntity;

public class LocalePreference implements Iterable<Locale> {

    /**
     * Fills the list from the iterator, keeping the iterator's order, which is the ranked order
     * built by preference.
     */
    private LocalePreference(Iterator<Locale> locales) {
        Iterators.add(this.locales, locales);
    }

    /**
     * The lookup goes through the static BEST_MATCHES cache keyed by root and this preference, so
     * equal preferences for the same root share one entry.
     */
    public URI choose(URI root) {
        Pair<URI, LocalePreference> choice = Pair.pair(root, this);
        return BEST_MATCHES.apply(choice);
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        LocalePreference other = (LocalePreference)obj;

        if (locales == null) {

            if (other.locales != null) {
                return false;
            }

        } else if (!locales.equals(other.locales)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;
        // The hash uses only the locale list, matching equals, which keeps cache lookups
        // consistent.
        result = prime * result + ((locales == null) ? 0 : locales.hashCode());
        return result;
    }

    @Override
    public Iterator<Locale> iterator() {
        return locales.iterator();
    }

    @Override
    public String toString() {
        return Iterables.join(locales, ", ");
    }

    /**
     * Empties the cache shared by all instances, so later choose calls compute their match again.
     */
    public static void reset() {
        BEST_MATCHES.clear();
    }

    public static LocalePreference preference(RequestEntity request) {

        // A null request, or a request without an Accept-Language header, both end up as DEFAULT.
        if (request == null) {
            return DEFAULT;
        }

        String acceptLanguage = null;
        EntityHeader header = request.headers().header(HttpHeader.ACCEPT_LANGUAGE);

        if (header != null) {
            acceptLanguage = header.value();
        }

        return preference(acceptLanguage);
    }

    public static LocalePreference preference(String acceptLanguage) {

        if (NullOrEmpty.nullOrEmpty(acceptLanguage)) {
            return DEFAULT;
        }

        // Example: "fr-ca;q=0.8, en" gives fr_CA with quality 0.8 at position 0 and en with
        // quality 1.0 at position 1, so the result is en, fr_CA.
        String[] segments = acceptLanguage.split(",");
        Set<Weighting> weightings = new TreeSet<Weighting>();

        for (String segment : segments) {
            segment = segment.trim();
            String[] qualityParts = segment.split(";");
            String langRegion = qualityParts[0];
            // Quality stays 1.0 when the segment has no ";" or more than one, or when the text
            // after "=" does not parse; with no "=" at all, "q0.5" is parsed whole and fails.
            Double quality = 1.0;

            if (qualityParts.length == 2) {
                int equalsIndex = qualityParts[1].indexOf("=");

                try {
                    quality = Double.valueOf(qualityParts[1].substring(equalsIndex + 1));
                } catch (NumberFormatException exn) {
                }
            }

            // Only a two-part tag gets a country: "en-us" becomes en_US, while "zh-Hant-TW" keeps
            // just the language "zh".
            String[] regionParts = langRegion.split("-");
            Locale locale = new Locale(regionParts[0].toLowerCase());

            if (regionParts.length == 2) {
                locale = new Locale(regionParts[0].toLowerCase(), regionParts[1].toUpperCase());
            }

            // The position is the current set size, so positions run 0, 1, 2 and are all distinct;
            // equal-quality entries, even repeated ones like "en, en", are never merged.
            weightings.add(new Weighting(locale, quality, weightings.size()));
        }

        return new LocalePreference(Iterators.transform(weightings.iterator(), new Transform<Weighting, Locale>() {

            @Override
            public Locale apply(Weighting weighting) {
                return weighting.locale;
            }

        }));
    }

    /**
     * Example for en_US: LANGUAGE gives "en/", and COUNTRY gives "en_US/"; VARIANT also appends
     * "_" and the variant when one exists. An empty country or variant adds nothing.
     */
    private static String asPath(Locale locale, Constraint constraint) {

        StringBuilder builder = new StringBuilder();
        builder.append(locale.getLanguage().toLowerCase());

        String country = locale.getCountry().toUpperCase();

        if (constraint == Constraint.COUNTRY || constraint == Constraint.VARIANT) {

            if (!NullOrEmpty.nullOrEmpty(country)) {
                builder.append('_');
                builder.append(country);
            }
        }

        String variant = locale.getVariant().toUpperCase();

        if (constraint == Constraint.VARIANT) {

            if (!NullOrEmpty.nullOrEmpty(variant)) {
                builder.append('_');
                builder.append(variant);
            }
        }

        builder.append('/');
        return builder.toString();
    }

    /**
     * Tries constraints in Constraint's declaration order (COUNTRY, LANGUAGE, VARIANT) and returns
     * the first resolved folder that exists.
     */
    private static URI bestMatch(URI root, Locale locale) {

        URI candidate = null;

        for (Constraint constraint : Constraint.values()) {
            candidate = URIs.resolve(root, asPath(locale, constraint));

            if (URIs.exists(candidate)) {
                break;
            }

            // Cleared so that null comes back when no constraint's folder exists.
            candidate = null;
        }

        return candidate;
    }

    private final List<Locale> locales = new ArrayList<Locale>();
    private static final Locale DEFAULT_LOCALE = new Locale("en");
    /**
     * DEFAULT_LOCALE must be declared above this line, because static fields are initialised in
     * textual order.
     */
    public static final LocalePreference DEFAULT = new LocalePreference(Iterators.iterator(DEFAULT_LOCALE));
    private static final TransformCache<Pair<URI, LocalePreference>, URI> BEST_MATCHES = new TransformCache<Pair<URI, LocalePreference>, URI>(new BestLocaleMatch(), false);

    /**
     * Fallback order: each preferred locale in rank, then the "en" default, then the root itself.
     * With an empty locale list the loop never runs, candidate stays the root, and the default is
     * not tried.
     */
    private static class BestLocaleMatch implements Transform<Pair<URI, LocalePreference>, URI> {

        @Override
        public URI apply(Pair<URI, LocalePreference> choice) {

            URI root = choice.first();
            LocalePreference pref = choice.second();
            URI candidate = root;

            for (Locale locale : pref.locales) {

                candidate = bestMatch(root, locale);

                if (candidate != null) {
                    break;
                }
            }

            if (candidate == null) {
                candidate = bestMatch(root, DEFAULT_LOCALE);
            }

            if (candidate == null) {
                candidate = root;
            }

            return candidate;
        }
    }

    /**
     * The declaration order is the order in which bestMatch tries paths.
     */
    private enum Constraint {
        COUNTRY, LANGUAGE, VARIANT
    }

    /**
     * One parsed header entry; its ordering is what the TreeSet in preference uses to rank
     * locales.
     */
    private final static class Weighting implements Comparable<Weighting> {

        final Locale locale;
        final int position;
        final Double quality;

        Weighting(Locale locale, Double quality, int position) {
            this.locale = locale;
            this.quality = quality;
            this.position = position;
        }

        @Override
        public int compareTo(Weighting o) {

            // Higher quality sorts first. Equal qualities are then ordered by position, the first
            // listed first.
            if (quality < o.quality) {
                return 1;
            }

            if (quality > o.quality) {
                return -1;
            }

            // Positions are small non-negative set sizes, so the subtraction cannot overflow, and
            // it is never zero for two different entries.
            return position - o.position;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Weighting [locale=");
            builder.append(locale);
            builder.append(", position=");
            builder.append(position);
            builder.append(", quality=");
            builder.append(quality);
            builder.append("]");
            return builder.toString();
        }

    }
}
