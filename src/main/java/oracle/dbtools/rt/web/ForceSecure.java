/*
 * Decides for each request whether it should be presented as an HTTPS request and, if so, wraps it
 * so that the scheme, port, request URL and isSecure all report HTTPS. The decision rests on a
 * force-all flag and an optional header name and value pair. A configuration listener rewrites
 * these fields, and requiresHttps reads them per request. setup registers that listener for the
 * "defaults" configuration, and teardown resets the flag and removes the listener. Callers reach
 * the one shared instance through instance() and call apply on every request.
 */
package oracle.dbtools.rt.web;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.common.config.Configuration;
import oracle.dbtools.common.config.ConfigurationEventListener;
import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.util.URLEncoding;

class ForceSecure
{
    protected ForceSecure()
    {
    }
    
    /**
     * If the request should be treated as an https request then return an https request, otherwise return the request unmodified.
     * @param req The request.
     * @return An HttpServletRequest.
     */
    final HttpServletRequest apply(HttpServletRequest req) {
        // Builds the rewritten URI only when the request qualifies, so plain requests are returned
        // as the same object with no wrapper.
        if(requiresHttps(req)) {
            URI httpsRequestUri = httpsRequestUri(req);
            return new ForceHttpsRequest(httpsRequestUri, req);
        } else
            return req;
    }
    
    void setup(ConfigurationsProvider provider) {
        // The listener is an instance field, so removeListener in teardown is handed the same
        // object that was registered here.
        provider.addListener("defaults", LISTENER);
    }
    
    void teardown(ConfigurationsProvider provider) {
        // Only the flag is reset; the header name and value keep their last parsed values until
        // the listener runs again.
        forceHttps = false; // reset to the default
        provider.removeListener(LISTENER);
    }
    
    private boolean requiresHttps(HttpServletRequest req) {
        // The forced flag is checked first, so a configured header check has no effect while
        // forceHTTPS is on.
        if(forceHttps)
            return true;
        // Both fields stay null until the configuration holds a "name:value" text that
        // parseHttpsHeaderCheck can split.
        if(NullOrEmpty.nullOrEmpty(httpsHeaderName) || NullOrEmpty.nullOrEmpty(httpsHeaderValue))
            return false; // cannot compare without both a name and value so don't bother going any further
        String expectedValue = httpsHeaderValue;
        String actualValue = req.getHeader(httpsHeaderName);
        // The header value is trimmed, then compared exactly and case-sensitively. With
        // "X-Forwarded-Proto:https" configured, a header of " https " matches and "HTTPS" does
        // not; an absent or empty header never matches.
        if(!NullOrEmpty.nullOrEmpty(actualValue))
            return expectedValue.equals(actualValue.trim()); // compare with trimmed header value        
        return false;
    }

    final static ForceSecure instance() {
        return INSTANCE;
    }

    private static URI httpsRequestUri(HttpServletRequest req) {
        try {
            return new URI(HTTPS_SCHEME,//
                    null,//
                    req.getServerName(),//
                    -1,//
                    URLEncoding.decode(req.getRequestURI()),//
                    null,//
                    null);
        } catch (URISyntaxException e) {
            // A syntax failure is turned into an unchecked exception through URIs.illegalUri, so
            // apply declares no checked exception.
            throw URIs.illegalUri(e);
        }
    }
    
    /**
     * Splits at the first colon into a trimmed name and a trimmed value. Null or empty text, text
     * with no colon, or text whose only colon is its last character yields NO_HTTPS_HEADER_CHECK,
     * so the check is off. "X-Forwarded-Proto: https" gives ("X-Forwarded-Proto", "https"). A
     * leading colon gives an empty name, which requiresHttps also treats as off.
     */
    private static Pair<String, String> parseHttpsHeaderCheck(String text) {
        Pair<String, String> result = NO_HTTPS_HEADER_CHECK;
        if(!NullOrEmpty.nullOrEmpty(text)) {
            int colon = text.indexOf(":");
            if(colon != -1 && colon < text.length()-1) {
                String name = text.substring(0, colon).trim();
                String value = text.substring(colon+1).trim();
                return Pair.pair(name, value);
            }
        }
        return result;
    }


    /**
     * Each change event recomputes all three fields from the new configuration, while a removal
     * event leaves them as they are.
     */
    private final class ConfigurationChanged implements ConfigurationEventListener {

        @Override
        public void configurationRemoved(String key) {
        }

        @Override
        public void configurationChanged(String key, Configuration conf) {
            // A missing key falls back to the text "false", so forcing stays off unless it is
            // configured.
            forceHttps = PrimitiveTypes.valueOf(conf.get("security.forceHTTPS", "false"), Boolean.class);
            if(forceHttps) 
                LOG.info("All requests are being treated as HTTPS requests");
            // An absent key gives null text, which sets both name and value to null.
            Pair<String, String> httpsHeaderCheck = parseHttpsHeaderCheck(conf.get("security.httpsHeaderCheck"));
            httpsHeaderName = httpsHeaderCheck.first();
            httpsHeaderValue = httpsHeaderCheck.second();
            if(!NullOrEmpty.nullOrEmpty(httpsHeaderName)) {
                if(forceHttps) 
                    LOG.warning("security.forceHTTPS is enabled, and security.httpsHeaderCheck is also enabled, this is not permitted. security.httpsHeaderCheck value will  be ignored, please fix your configuration.");                    
                else
                    LOG.info("Requests containing the header: <" + httpsHeaderName + ": " + httpsHeaderValue + "> will be treated as HTTPS requests");
            }
        }
        
    }
    
    private static class ForceHttpsRequest extends HttpServletRequestWrapper
    {

        ForceHttpsRequest(URI requestUri, HttpServletRequest request)
        {
            super(request);
            this.requestUri = requestUri;
        }
        
        /**
         * Equality and hashing delegate to the wrapped request and ignore requestUri, so two
         * wrappers around the same request are equal.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof ForceHttpsRequest) {
                ForceHttpsRequest other = (ForceHttpsRequest) obj;
                return getRequest().equals(other.getRequest());
            } else
                return false;
        }

        @Override
        public StringBuffer getRequestURL()
        {
            // A new buffer is built on each call, so a caller that appends to it does not change
            // later results.
            return new StringBuffer(requestUri.toString());

        }

        @Override
        public String getScheme()
        {
            return HTTPS_SCHEME;
        }

        @Override
        public int getServerPort()
        {
            // Reports 443 whatever port the request actually arrived on.
            return HTTPS_PORT;
        }

        @Override
        public int hashCode()
        {
            return getRequest().hashCode();
        }

        @Override
        public boolean isSecure()
        {
            return true;
        }

        @Override
        public String toString()
        {
            return getRequest().toString();
        }

        private final URI requestUri;
        
    }

    /**
     * These three fields are written by ConfigurationChanged and read by requiresHttps for every
     * request.
     */
    private boolean forceHttps = false;
    private String httpsHeaderName = null;
    private String httpsHeaderValue = null;
    private final ConfigurationEventListener LISTENER = new ConfigurationChanged();
    private static final int HTTPS_PORT = 443;
    private static final String HTTPS_SCHEME = "https";
    private static final ForceSecure INSTANCE = new ForceSecure();
    private static final Log LOG = Log.get(ForceSecure.class);
    /**
     * A pair with both parts null, which requiresHttps reads as no header check.
     */
    private static final Pair<String, String> NO_HTTPS_HEADER_CHECK = Pair.pair(null,null);

}
